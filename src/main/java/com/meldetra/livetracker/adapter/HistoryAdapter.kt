/*
 * Turns the first History entry into a list of past locations, one row per user_history item, each
 * paired with that entry's first user_detail. Binding reverse-geocodes the row's coordinates into
 * a one-line address, shown next to updated_at. Tapping the location icon packs the user's details
 * and that point into a Bundle, then hands a new TrackFragment to MainActivity.switchFragment.
 */
package com.meldetra.livetracker.adapter

import android.content.Context
import android.location.Geocoder
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.meldetra.livetracker.MainActivity
import com.meldetra.livetracker.R
import com.meldetra.livetracker.ui.track.TrackFragment
import com.google.android.gms.maps.model.LatLng

import com.meldetra.livetracker.model.History
import com.meldetra.livetracker.model.User_detail
import com.meldetra.livetracker.model.User_history

import java.util.ArrayList
import java.util.Locale

class HistoryAdapter(history_List: ArrayList<History>, context: Context?,mainActivity: MainActivity) : RecyclerView.Adapter<HistoryAdapter.PlaceHolder>() {

    var mHistoryList = history_List
    var mContext = context
    var mMainActivity=mainActivity

    override fun onCreateViewHolder(parent: ViewGroup,
                                    viewType: Int): PlaceHolder {
        val view = parent.inflate(R.layout.item_history, false)
        return PlaceHolder(view);
    }

    override fun getItemCount(): Int {
        // Only the first History element is counted, so the list must hold at least one; e.g. 5
        // history points give 5 rows.
        return mHistoryList[0].user_history.size;
    }

    override fun onBindViewHolder(holder: PlaceHolder, position: Int) {
        // Every row gets user_detail[0], so the first History also needs a non-empty user_detail.
        holder.bindData(mHistoryList[0].user_detail.get(0),mHistoryList[0].user_history.get(position),mMainActivity,mContext)
    }

    class PlaceHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {
        private var view: View = v

        fun bindData(userDetail: User_detail,userHistory:User_history, mMainActivity: MainActivity,mContext: Context?) {


           val latlng= LatLng(userHistory.lat,userHistory.long)
            // The geocoder lookup runs inside binding, once per bound row.
            val userAddress=getAddressFromLatLng(mContext,latlng)

            view.findViewById<TextView>(R.id.textViewName).setText(userAddress)
            view.findViewById<TextView>(R.id.textViewDateTime).setText(userHistory.updated_at)

            // The listener is replaced on each bind, capturing this row's userDetail and
            // userHistory, so a recycled view opens the point it now shows.
            view.findViewById<ImageView>(R.id.imageViewLocation).setOnClickListener(View.OnClickListener {

                // Use bundle to send data
                val bundle = Bundle()
                // All values go in as strings, coordinates included via toString, under the keys
                // the receiving fragment reads.
                bundle.putString("id", userDetail.id.toString())
                bundle.putString("name", userDetail.name)
                bundle.putString("mobileNo", userDetail.contact_no)
                bundle.putString("historyLat", userHistory.lat.toString())
                bundle.putString("historyLong", userHistory.long.toString())
                bundle.putString("imagename", userDetail.image)

                val fragobj = TrackFragment()
                fragobj.arguments = bundle
                mMainActivity.switchFragment(fragobj)

            })

        }

        override fun onClick(v: View?) {

        }

        /**
         * Asks for at most one result and takes its first address line; an empty or failed lookup
         * is caught and returns the empty string.
         */
        fun getAddressFromLatLng(context:Context?, latLng: LatLng): String {
            val geocoder = Geocoder(context, Locale.getDefault())
            var address = ""
            try {
                address = geocoder
                    .getFromLocation(latLng.latitude, latLng.longitude, 1)[0].getAddressLine(0)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return address
        }


    }
}
