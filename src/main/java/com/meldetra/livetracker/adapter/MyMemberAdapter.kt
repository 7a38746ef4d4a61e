/*
 * Shows one row for each member detail held by the first entry of the member list.
 * onBindViewHolder passes each row's Member_details, the MainActivity and the PrefManager to
 * PlaceHolder.bindData. bindData fills the name, phone and address text and sets up three actions:
 * dialing the number, opening a TrackFragment for the member, and a confirmed removal POST that
 * reloads MyMemberFragment. Each bind also starts a GET for the profile image. Every request goes
 * through the MySingleton queue with the PrefManager token as its Authorization header, so the
 * PrefManager must not be null when a request is sent.
 */
package com.meldetra.livetracker.adapter

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.meldetra.livetracker.MainActivity
import com.meldetra.livetracker.R
import com.meldetra.livetracker.model.MemberList
import com.meldetra.livetracker.model.Member_details
import com.meldetra.livetracker.ui.mymember.MyMemberFragment
import com.meldetra.livetracker.ui.track.TrackFragment
import com.meldetra.livetracker.util.Constants
import com.meldetra.livetracker.util.MySingleton
import com.meldetra.livetracker.util.PrefManager

import de.hdodenhof.circleimageview.CircleImageView

import java.io.ByteArrayInputStream
import java.nio.charset.Charset
import java.util.ArrayList

import org.json.JSONObject

/**
 * The adapter reads only the first element of member_List, and rows navigate and queue requests
 * through mainActivity.
 */
class MyMemberAdapter(
    member_List: ArrayList<MemberList>,
    context: Context?,
    mainActivity: MainActivity,
    prefManager: PrefManager?
) :
    RecyclerView.Adapter<MyMemberAdapter.PlaceHolder>() {
    var mMemberList = member_List
    var mContext = context
    var mMainActivity = mainActivity
    var mprefManager = prefManager

    /**
     * The view holder keeps the inflated row and looks up its children on each bind. A recycled
     * row gets fresh listeners each time it is rebound, and these replace the previous member's
     * listeners.
     */
    class PlaceHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {

        private var view: View = v

        override fun onClick(v: View?) {

        }

        /**
         * Each listener captures this call's member, so a tap acts on the member that was bound to
         * this row last.
         */
        fun bindData(
            member: Member_details,
            mMainActivity: MainActivity,
            mprefManager: PrefManager?
        ) {
            val name = view.findViewById<TextView>(R.id.textViewName)
            name.setText(member.name)

            val mobileNo = view.findViewById<TextView>(R.id.textViewPhone)
            mobileNo.setText(member.contact_no)



            // The image arrives later, so until then the CircleImageView keeps whatever bitmap it
            // showed before.
            getImage(
                member.image,
                view.findViewById<CircleImageView>(R.id.imageView3),
                mMainActivity,
                mprefManager
            )

            // Tapping the phone number opens the dialer with it
            val call = view.findViewById<TextView>(R.id.textViewPhone)
            call.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val callIntent = Intent(Intent.ACTION_DIAL)

                    // A contact_no of 5551234 gives the URI tel:5551234. ACTION_DIAL only fills in
                    // the dialer and does not place the call.
                    callIntent.setData(Uri.parse("tel:" + member.contact_no))
                    mMainActivity.startActivity(callIntent)
                }

            })


            val address = view.findViewById<TextView>(R.id.textViewAddress)
            // The two parts are joined by one space, so address "Main St 4" and city "Pune" give
            // "Main St 4 Pune".
            address.setText(member.address + " " + member.city)


            val buttonTrack = view.findViewById<Button>(R.id.buttonTrack)
            buttonTrack.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val trackFrament = TrackFragment()

                    var bundle = Bundle()
                    // These four keys, id, name, mobileNo and imagename, must match what the
                    // reader of TrackFragment's arguments expects. Renaming one here breaks that
                    // match.
                    bundle.putString("id", member.id)
                    bundle.putString("name", member.name)
                    bundle.putString("mobileNo", member.contact_no)
                    bundle.putString("imagename", member.image)
                    trackFrament.setArguments(bundle)
                    mMainActivity.switchFragment(trackFrament)

                }

            })


            val buttonRemove = view.findViewById<Button>(R.id.buttonRemove)
            buttonRemove.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {

                    // Removal runs only from the Yes button. The dialog is made non-cancelable
                    // below, so back presses and taps outside it cannot dismiss it.
                    val alertDialog = AlertDialog.Builder(mMainActivity)

                    alertDialog.setTitle("Remove Member !")
                    alertDialog.setMessage("Are you sure want to remove ?")
                    alertDialog.setPositiveButton("Yes", object : DialogInterface.OnClickListener {
                        override fun onClick(di: DialogInterface?, i: Int) {

                            // The request sends member_id as a form field. The success listener
                            // ignores the response body and reloads on any successful answer.
                            val stringRequest: StringRequest = object : StringRequest(
                                Method.POST,
                                Constants.REMOVE_MEMBER_URL,
                                object : Response.Listener<String> {
                                    override fun onResponse(response: String) {
                                        // Reload the member list after removal
                                        val myMemberFragment = MyMemberFragment()
                                        // A new fragment is built instead of changing mMemberList,
                                        // so this adapter never edits its own data after a
                                        // removal.
                                        var bundle = Bundle()
                                        bundle.putString("switch", "memberlist")
                                        myMemberFragment.setArguments(bundle)

                                        mMainActivity.switchFragment(myMemberFragment)
                                    }
                                },

                                object : Response.ErrorListener {
                                    override fun onErrorResponse(error: VolleyError) {
                                        // Only the server's error body is printed, as UTF-8 text.
                                        // A timeout or lost connection has no networkResponse, so
                                        // nothing is printed and the row stays.
                                        if (error.networkResponse != null) {
                                            val response =
                                                String(error.networkResponse.data, Charset.forName("utf-8"))
                                            println(response)
                                        }
                                    }

                                }) {

                                override fun getHeaders(): MutableMap<String, String> {
                                    val params: MutableMap<String, String> = HashMap()
                                    // The !! throws when Volley reads the headers if the adapter
                                    // was given a null PrefManager.
                                    params["Authorization"] = mprefManager!!.getUserTokenServerSide()
                                    return params
                                }

                                override fun getParams(): MutableMap<String, String> {
                                    val params: MutableMap<String, String> = HashMap()
                                    params["member_id"] = member.id.toString()
                                    System.out.println("memberid " + member.id.toString())
                                    return params
                                }

                            }

                            // The request is queued with the application context. When the answer
                            // arrives, its listener switches fragments through mMainActivity.
                            MySingleton.getInstance(mMainActivity.applicationContext)
                                .addToRequestQueue(stringRequest)
                        }

                    })
                    alertDialog.setNegativeButton("No",
                        object : DialogInterface.OnClickListener {
                            override fun onClick(di: DialogInterface?, i: Int) {

                            }
                        })

                    val alert = alertDialog.create()
                    // Because the dialog is non-cancelable, the user has to pick Yes or No. No
                    // simply closes the dialog.
                    alert.setCancelable(false)
                    alert.show()

                }

            })

        }


        // Loads the member's profile image, delivered as base64 inside a JSON response
        private fun getImage(
            imagename: String?,
            imageView3: ImageView?,
            mMainActivity: MainActivity,
            mprefManager: PrefManager?
        ) {
            // The name is appended directly, so GET_IMAGE_URL followed by abc.jpg is requested. A
            // null imagename adds the text null to the end.
            var url = Constants.GET_IMAGE_URL + imagename
            System.out.println("imagename " + imagename)
            // A recycled row asks for its new member's image; a late answer for the old one is dropped.
            imageView3?.tag = imagename
            val stringRequest: StringRequest = object : StringRequest(
                Request.Method.GET, url,
                object : Response.Listener<String> {
                    override fun onResponse(response: String) {
                        if (imageView3?.tag != imagename) return
                        // A body that is not JSON, or that has no profile_image field, makes
                        // JSONObject or getString throw JSONException inside this listener.
                        val obj = JSONObject(response)

                        val encodedImage = obj.getString("profile_image")
                        val imageByteArray: ByteArray =
                            Base64.decode(encodedImage, Base64.NO_WRAP)

                        // decodeStream returns null when the bytes do not form a decodable image.
                        val bitmap = BitmapFactory.decodeStream(ByteArrayInputStream(imageByteArray))
                        imageView3!!.setImageBitmap(bitmap)

                    }
                },

                object : Response.ErrorListener {
                    override fun onErrorResponse(error: VolleyError) {
                        if (error.networkResponse != null) {
                            val response =
                                String(error.networkResponse.data, Charset.forName("utf-8"))
                            println(response)
                        }
                    }

                }) {

                override fun getHeaders(): MutableMap<String, String> {
                    val params: MutableMap<String, String> = HashMap()
                    params["Authorization"] = mprefManager!!.getUserTokenServerSide()
                    return params
                }

            }

            MySingleton.getInstance(mMainActivity.applicationContext!!).addToRequestQueue(stringRequest)

        }

    }

    /**
     * Every row uses the item_my_member layout, and viewType is ignored.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlaceHolder {
        val inflatedView = parent.inflate(R.layout.item_my_member, false)
        return PlaceHolder(inflatedView)
    }

    override fun getItemCount(): Int {
        // Only the first MemberList's details are counted. An empty mMemberList throws
        // IndexOutOfBoundsException here, so the caller must pass at least one entry.
        return mMemberList[0].getMember_details().size

    }

    override fun onBindViewHolder(holder: PlaceHolder, position: Int) {
        // position indexes the same list that getItemCount counted, so both methods must keep
        // reading the first entry.
        var member: Member_details = mMemberList[0].getMember_details().get(position)
        holder.bindData(member, mMainActivity, mprefManager)
    }

}
