/*
 * Shows a list of members in a RecyclerView, one row per entry in the details list of the first
 * UserList. Each row shows the member's name, phone and address, and a profile image loaded over
 * Volley. Taps on a row dial the number, open TrackFragment for that member, or confirm and POST a
 * removal, after which MyMemberFragment is shown again. Every request sends the token from
 * PrefManager as its Authorization header and goes through the MySingleton queue on the activity's
 * application context.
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
import com.android.volley.toolbox.StringRequest
import com.meldetra.livetracker.MainActivity
import com.meldetra.livetracker.R
import com.meldetra.livetracker.model.UserList
import com.meldetra.livetracker.model.Users_details
import com.meldetra.livetracker.ui.mymember.MyMemberFragment
import com.meldetra.livetracker.ui.track.TrackFragment
import com.meldetra.livetracker.util.Constants
import com.meldetra.livetracker.util.MySingleton
import com.meldetra.livetracker.util.PrefManager
import de.hdodenhof.circleimageview.CircleImageView
import java.io.ByteArrayInputStream
import org.json.JSONObject

class UserAdapter(user_List: ArrayList<UserList>, context: Context?, mainActivity: MainActivity, prefManager: PrefManager?) : RecyclerView.Adapter<UserAdapter.PlaceHolder>() {

    var mUserList = user_List
    var mContext: Context? = null
    var mMainActivity: MainActivity
    var mprefManager: PrefManager? = null

    init {
        mContext = context
        mMainActivity = mainActivity
        mprefManager = prefManager
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlaceHolder{
        val view = parent.inflate(R.layout.item_my_user, false)
        return PlaceHolder(view)

    }

    override fun getItemCount(): Int {
        // Only the first UserList is read, so user_List must hold at least one element when the
        // RecyclerView asks for the count.
        return mUserList[0].users_details.size
    }

    override fun onBindViewHolder(holder: PlaceHolder, position: Int) {
        // The position indexes the same first-entry details list that getItemCount measures, so
        // both stay in step.
        holder.bindData(mUserList[0].users_details.get(position), mMainActivity, mprefManager)
    }

    /**
     * The holder's own onClick does nothing; every click is handled by the per-view listeners that
     * bindData attaches.
     */
    class PlaceHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {
        override fun onClick(v: View?) {

        }

        private var view: View = v

        /**
         * Each bind replaces the listeners on the recycled views, so a reused row always acts on
         * the user it currently shows.
         */
        fun bindData(user: Users_details, mMainActivity: MainActivity, mprefManager: PrefManager?) {
            var textViewName = view.findViewById<TextView>(R.id.textViewName)
            textViewName.text = user.name
            var textViewPhone = view.findViewById<TextView>(R.id.textViewPhone)
            textViewPhone.text = user.contact_no
            // The image arrives asynchronously; until then the row keeps whatever bitmap the view
            // already held.
            getImage(user.image, view.findViewById<CircleImageView>(R.id.imageView3), mMainActivity, mprefManager)
            textViewPhone.setOnClickListener(View.OnClickListener {
                // ACTION_DIAL only opens the dialer with the number filled in, so it needs no call
                // permission.
                mMainActivity.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + user.contact_no)))
            })
            var textViewAddres = view.findViewById<TextView>(R.id.textViewAddress)
            // Address and city are joined by one space, so "12 Main St" and "Pune" show as "12
            // Main St Pune".
            textViewAddres.text = user.address + " " + user.city
            var buttonTrack = view.findViewById<Button>(R.id.buttonTrack)
            buttonTrack.setOnClickListener(View.OnClickListener {
                // The member's id, name, phone and image name travel to TrackFragment under the
                // keys id, name, mobileNo and imagename.
                var arg = Bundle()
                arg.putString("id", user.id)
                arg.putString("name",user.name)
                arg.putString("mobileNo",user.contact_no)
                arg.putString("imagename",user.image)
                var fragment = TrackFragment()
                fragment.arguments = arg
                mMainActivity.switchFragment(fragment)
            })
            var buttonRemove = view.findViewById<Button>(R.id.buttonRemove)
            buttonRemove.setOnClickListener(View.OnClickListener {
                //Alert Dialogue
                var alertDialog = AlertDialog.Builder(mMainActivity)
                alertDialog.setTitle("Remove Member !")
                alertDialog.setMessage("Are you sure want to remove ?")
                alertDialog.setPositiveButton("Yes", object : DialogInterface.OnClickListener {
                    override fun onClick(p0: DialogInterface?, p1: Int) {
                        // The removal request is built and queued only after the user presses Yes.
                        val postrequest: StringRequest = object : StringRequest(Request.Method.POST, Constants.REMOVE_USER_URL,
                            Response.Listener<String> { response ->
                                // response
                                var arg = Bundle()
                                // Any successful response, whatever its body, replaces the screen
                                // with a fresh MyMemberFragment marked switch=userlist instead of
                                // editing this adapter's list.
                                arg.putString("switch","userlist")
                                val fragment = MyMemberFragment()
                                fragment.arguments = arg
                                mMainActivity.switchFragment(fragment)
                            },
                            Response.ErrorListener { error ->
                                if (error.networkResponse != null) {
                                    val body: String
                                    //get response body and parse with appropriate encoding
                                    body = String(error.networkResponse.data, charset("utf-8"))
                                    println(body)

                                }
                            }
                        ) {
                            override fun getHeaders(): Map<String, String> {
                                val params: MutableMap<String, String> =
                                    HashMap()

                                // mprefManager is dereferenced with !! when Volley builds the
                                // headers, so the adapter must have been given a PrefManager.
                                params["Authorization"] = mprefManager!!.getUserTokenServerSide()
                                return params
                            }

                            override fun getParams(): MutableMap<String, String>? {
                                val params: MutableMap<String, String> =
                                    HashMap()

                                // the POST parameters:
                                params["user_id"] = user.id.toString()
                                // user_id is sent as user.id converted to a string, so a null id
                                // is posted as "null".
                                System.out.println("user_id " + user.id)
                                return params
                            }
                        }
                        MySingleton.getInstance(mMainActivity.applicationContext).addToRequestQueue(postrequest)
                    }
                })
                alertDialog.setNegativeButton("No", object : DialogInterface.OnClickListener {
                    override fun onClick(p0: DialogInterface?, p1: Int) {

                    }
                })
                val alert = alertDialog.create()
                // Back presses and outside taps cannot dismiss the dialog; it closes only through
                // Yes or No.
                alert.setCancelable(false)
                alert.show()

            })

        }

        private fun getImage(
            imagename: String?,
            imageView3: ImageView?,
            mMainActivity: MainActivity,
            mprefManager: PrefManager?
        ) {

            // The URL is the base image URL with the image name appended; a null name appends
            // "null".
            val api = Constants.GET_IMAGE_URL + imagename
            System.out.println("imagename " + imagename)
            // A recycled row asks for its new user's image; a late answer for the old one is dropped.
            imageView3?.tag = imagename
            val request: StringRequest = object : StringRequest(Request.Method.GET, api,
                Response.Listener<String> { response ->
                    if (imageView3?.tag != imagename) return@Listener
                    // The body must be JSON with a profile_image field holding Base64 text; if the
                    // field is missing, getString throws inside the listener.
                    val responseJSONObject = JSONObject(response)
                    val imagestring: String =
                        responseJSONObject.getString("profile_image")

                    val bytearray =
                        Base64.decode(imagestring, Base64.NO_WRAP) //The data string is a Base64-Encoding so we decode that
                    // decodeStream returns null when the bytes are not a decodable image, and
                    // setImageBitmap(null) then clears the view.
                    val mbitmap = BitmapFactory.decodeStream(ByteArrayInputStream(bytearray))
                    imageView3!!.setImageBitmap(mbitmap)

                },
                Response.ErrorListener { error ->
                    if (error.networkResponse != null) {
                        val body: String
                        //get response body and parse with appropriate encoding
                        body = String(error.networkResponse.data, charset("utf-8"))
                        System.out.println(body)

                    }
                }
            ) {
                override fun getHeaders(): Map<String, String> {
                    val params: MutableMap<String, String> =
                        HashMap()
                    // This uses the same Authorization header as the removal request, so the image
                    // endpoint also needs a non-null PrefManager.
                    params["Authorization"] = mprefManager!!.getUserTokenServerSide()
                    return params
                }
            }
            // Image and removal requests share the single queue from MySingleton, keyed on the
            // application context so it outlives any one screen.
            MySingleton.getInstance(mMainActivity.applicationContext!!).addToRequestQueue(request)
        }

    }
}
