/*
 * Shows a two-tab member screen that fetches either of two lists from the server with Volley and
 * renders it in one RecyclerView, plus a panel for getting, sharing and entering track codes.
 * onViewCreated binds the views, hides the host activity's menu, reports connectivity, then loads
 * one list according to the "switch" argument; the tab buttons recolour themselves and reload the
 * other list. Each request reads the stored token from PrefManager into an Authorization header
 * and is queued on MySingleton. getMemberList, getUserList and getTrackCode share progressDialog,
 * showing it before queueing and dismissing it in both listeners.
 */
package com.meldetra.livetracker.ui.mymember

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.meldetra.livetracker.InternetCheck
import com.meldetra.livetracker.MainActivity
import com.meldetra.livetracker.R
import com.meldetra.livetracker.adapter.MyMemberAdapter
import com.meldetra.livetracker.adapter.UserAdapter
import com.meldetra.livetracker.model.MemberList
import com.meldetra.livetracker.model.UserList
import com.meldetra.livetracker.util.Constants
import com.meldetra.livetracker.util.MySingleton
import com.meldetra.livetracker.util.PrefManager
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson

import java.nio.charset.Charset
import java.util.Arrays

import org.json.JSONObject

/**
 * Fragment host for the lists and the track code panel; it expects to be attached to a
 * MainActivity, because both the adapters and the menu and connectivity views come from it.
 */
class MyMemberFragment : Fragment() {

    /**
     * Assigned in onViewCreated and read later inside getHeaders and getParams when Volley sends,
     * so no request may be built before onViewCreated runs.
     */
    lateinit var prefManager: PrefManager
    /**
     * One dialog for every loader; a second load started while one is running reuses it, and the
     * first reply to arrive dismisses it.
     */
    lateinit var progressDialog: ProgressDialog
    /**
     * Replaced by a fresh list on each member response; it stays null until the first response
     * arrives.
     */
    var member_List: java.util.ArrayList<MemberList>? = null
    /**
     * Same lifecycle as member_List, but filled by getUserList.
     */
    var user_List: java.util.ArrayList<UserList>? = null
    var myMemberAdapter: MyMemberAdapter?=null
    var userAdapter: UserAdapter?=null
    lateinit var mAdView : AdView

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_my_member, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The id and token held here identify the user in every URL, form parameter and header
        // below.
        prefManager = PrefManager(context)
        progressDialog = ProgressDialog(context)
        progressDialog.setMessage("Please Wait ..")

        // The cast yields null when there is no host activity, and the menu line below then throws
        // through the !! operator.
        var activity: MainActivity?=(getActivity() as MainActivity?)

        // The ad request is built before MobileAds.initialize is called and loaded right after,
        // without waiting for the empty completion callback.
        val adRequest = AdRequest.Builder().build()
        // Start loading the ad in the background.
        MobileAds.initialize(context, OnInitializationCompleteListener {})
        mAdView = view.findViewById(R.id.adView)
        mAdView.loadAd(adRequest)

        // The initial colours mark buttonMyMember as the selected tab, which matches the default
        // load of getUserList when no arguments are given.
        requireView().findViewById<Button>(R.id.buttonMyMember).setBackgroundColor(requireView().findViewById<Button>(R.id.buttonMyMember).context.resources.getColor(R.color.colorTab))
        requireView().findViewById<Button>(R.id.buttonAddedIn).setBackgroundColor(requireView().findViewById<Button>(R.id.buttonMyMember).context.resources.getColor(R.color.colorNonTab))

        // The activity's bottom menu is hidden while this screen is shown; nothing in this file
        // makes it visible again.
        activity!!.findViewById<LinearLayout>(R.id.linearLayoutMenu).visibility = View.GONE

        val llm = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = llm

        // The connectivity banner belongs to the activity, not to this fragment's layout.
        val no_internet_ll = activity.findViewById<LinearLayout>(R.id.llcheck)
        InternetCheck(object :InternetCheck.Consumer
        {
            override fun accept( internet:Boolean?) {
                // A null result throws here through the !! operator; true hides the banner and
                // false shows it.
                if(internet!!) {
                    no_internet_ll.visibility = View.GONE
                }
                else
                {
                    no_internet_ll.visibility = View.VISIBLE
                }

            }
        })
        try{
            // Choosing the first list: no arguments means getUserList, and a "switch" of exactly
            // "userlist" also means getUserList. Any other value, including a missing key that
            // reads as null, calls getMemberList, so switch = "members" loads the member list.
            if (getArguments() != null) {
                val value: String? = arguments!!.getString("switch")
                if (value == "userlist")
                {
                    try {
                        getUserList()
                    }catch (ex: java.lang.Exception)
                    {
                        // Exceptions thrown while a request is built or queued are only printed,
                        // and the screen stays on an empty list.
                        println(ex.localizedMessage)
                    }
                }
                else
                {
                    try {
                        getMemberList()
                    }catch (ex: java.lang.Exception)
                    {
                        println(ex.localizedMessage)
                    }
                }
            }else {
                try {
                    getUserList()
                }catch (ex: java.lang.Exception)
                {
                    println(ex.localizedMessage)
                }

            }
        }
        catch (ex: java.lang.Exception)
        {
            println(ex.message)
        }

        // Each tab click repaints both buttons and queues a fresh request; the reply replaces the
        // RecyclerView's adapter, so repeated clicks simply refetch.
        requireView().findViewById<Button>(R.id.buttonMyMember).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                requireView().findViewById<Button>(R.id.buttonMyMember).setBackgroundColor(requireView().findViewById<Button>(R.id.buttonMyMember).context.resources.getColor(R.color.colorTab))
                requireView().findViewById<Button>(R.id.buttonAddedIn).setBackgroundColor(requireView().findViewById<Button>(R.id.buttonMyMember).context.resources.getColor(R.color.colorNonTab))
                 getUserList()
            }
        })

        requireView().findViewById<Button>(R.id.buttonAddedIn).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                requireView().findViewById<Button>(R.id.buttonAddedIn).setBackgroundColor(requireView().findViewById<Button>(R.id.buttonMyMember).context.resources.getColor(R.color.colorTab))
                requireView().findViewById<Button>(R.id.buttonMyMember).setBackgroundColor(requireView().findViewById<Button>(R.id.buttonMyMember).context.resources.getColor(R.color.colorNonTab))
                getMemberList()
            }
        })

        // The panel opens at once, before the code arrives, so it shows whatever textViewTrackCode
        // already held until getTrackCode's listener fills it in.
        requireView().findViewById<FloatingActionButton>(R.id.floatingActionButton).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // fetch the own track code and show it
                getTrackCode(prefManager.getUserIdServerSide())
                requireView().findViewById<LinearLayout>(R.id.codeView).visibility = View.VISIBLE
            }
        })

        requireView().findViewById<Button>(R.id.buttonSubmit).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // Only an empty field is rejected; text made of spaces is still sent to
                // verifyCode.
                if (requireView().findViewById<EditText>(R.id.editTextCode).text.length > 0)
                {
                    verifyCode(requireView().findViewById<EditText>(R.id.editTextCode).text.toString())
                }
                else
                {
                    Toast.makeText(context ,"Please enter track code.", Toast.LENGTH_LONG).show()
                }
            }
        })

        // Cancel only hides the panel; the entered text and the shown code stay in their views.
        requireView().findViewById<Button>(R.id.buttonCancle).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                requireView().findViewById<LinearLayout>(R.id.codeView).visibility = View.GONE
            }
        })
    }

    /**
     * Posts the entered pin to CHECK_CODE_URL plus the user's own id. On success it toasts, closes
     * the panel and reloads the user list; on failure it only prints any error body and leaves the
     * panel open. Unlike the loaders, it does not show progressDialog.
     */
    private fun verifyCode(code:String?)
    {
        val str_req : StringRequest = object :
                StringRequest(Method.POST,Constants.CHECK_CODE_URL+prefManager.getUserIdServerSide(),
                        Response.Listener { response ->
                            if (view == null) return@Listener
                            // The check above drops the reply if the fragment's view was destroyed
                            // while the request was pending, since requireView would throw then.
                            Toast.makeText(context,"You are added Successfully." , Toast.LENGTH_LONG).show()
                            requireView().findViewById<LinearLayout>(R.id.codeView).visibility = View.GONE
                            getUserList()
                        }, Response.ErrorListener { error ->
                    if (error.networkResponse != null) {
                        val body = String(error.networkResponse.data,
                                Charset.forName("utf-8"))
                        println(body)
                    }
                }){
            override fun getHeaders(): MutableMap<String, String> {
                val headers: MutableMap<String, String> = HashMap()
                headers["Authorization"] = prefManager.getUserTokenServerSide().toString()
                return headers
            }

            override fun getParams(): MutableMap<String, String> {
                val params: MutableMap<String, String> = HashMap()
                // The user's own id is sent both in the URL and as member_id.
                params["member_id"] = prefManager.getUserIdServerSide().toString()
                params["pin"] = code.toString()
                return params
            }
        }
        MySingleton.getInstance(context!!).addToRequestQueue(str_req)
    }

    /**
     * Loads the member list with a GET to MEMBER_LIST_URL. Gson parses the whole body into a
     * single MemberList, and Arrays.asList wraps it, so member_List always holds exactly one
     * element, which is what MyMemberAdapter receives.
     */
    private fun getMemberList()
    {
        progressDialog.show()
        val str_req : StringRequest = object :
                StringRequest(Method.GET,Constants.MEMBER_LIST_URL,
                        Response.Listener { response ->

                            progressDialog.dismiss()
                            try {
                                val gson = Gson()
                                member_List = ArrayList<MemberList>()
                                member_List!!.addAll(
                                        Arrays.asList(
                                                gson.fromJson(
                                                        response, MemberList::class.java)))
                                // The adapter is rebuilt on every reply rather than updated in
                                // place.
                                myMemberAdapter = MyMemberAdapter(member_List!!, context, activity as MainActivity, prefManager)
                                requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = myMemberAdapter

                            }catch (ex:java.lang.Exception)
                            {
                                // When parsing fails, member_List is left empty but the previous
                                // adapter stays on screen.
                                println(ex.message)
                            }
                        }, Response.ErrorListener { error ->
                                progressDialog.dismiss()
                                // Timeouts and lost connections have no networkResponse, so this
                                // prints "Fail :null".
                                println("Fail :" + error.networkResponse?.statusCode)
                }){
            override fun getHeaders(): MutableMap<String, String> {
                val headers: MutableMap<String, String> = HashMap()
                headers["Authorization"] = prefManager.getUserTokenServerSide()
                return headers
            }
        }
        MySingleton.getInstance(context!!.applicationContext).addToRequestQueue(str_req)
    }

    /**
     * Same flow as getMemberList, but against ADDED_MEMBER_LIST_URL: the body becomes one UserList
     * wrapped in a one-element list for UserAdapter.
     */
    private fun getUserList()
    {
        progressDialog.show()
        val str_req : StringRequest = object :
                StringRequest(Method.GET,Constants.ADDED_MEMBER_LIST_URL,
                        Response.Listener { response ->
                            progressDialog.dismiss()
                            try {
                                println("userlist "+ response)
                                val gson = Gson()
                                user_List = ArrayList<UserList>()
                                user_List!!.addAll(
                                        Arrays.asList(
                                                gson.fromJson(
                                                        response, UserList::class.java)))
                                userAdapter = UserAdapter(user_List!!, context, activity as MainActivity, prefManager)
                                requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = userAdapter

                            }catch (ex:java.lang.Exception)
                            {
                                println(ex.localizedMessage)
                            }
                        }, Response.ErrorListener { error ->
                    progressDialog.dismiss()
                    try {
                        // When networkResponse is null, the !! operator throws and the empty catch
                        // swallows it, so nothing is printed.
                        println("Fail :" + error.networkResponse!!.statusCode)
                    }catch (ex:java.lang.Exception)
                    {

                    }
                }){
            override fun getHeaders(): MutableMap<String, String> {
                val headers: MutableMap<String, String> = HashMap()
                headers["Authorization"] = prefManager.getUserTokenServerSide()
                return headers
            }
        }
        MySingleton.getInstance(context!!.applicationContext).addToRequestQueue(str_req)
    }

    /**
     * Fetches the user's own track code with a GET to TRACK_CODE_URL plus id. The body's "details"
     * object supplies "pin" and "link"; the pin is shown, a share action is bound to it, and the
     * panel is opened.
     */
    private fun getTrackCode(id:String?)
    {
        progressDialog.show()
        println(Constants.TRACK_CODE_URL+id)
        println(prefManager.getUserTokenServerSide())
        val str_req : StringRequest = object :
                 StringRequest(Method.GET,Constants.TRACK_CODE_URL+id,
                 Response.Listener { response ->
                     progressDialog.dismiss()
                     // Replies that arrive after the view is gone are dropped here, before any
                     // view lookup.
                     if (view == null) return@Listener
                     val json_object = JSONObject(response).getJSONObject("details")
                     requireView().findViewById<TextView>(R.id.textViewTrackCode).setText(json_object.getString("pin"))
                     // The share text is read back from the TextView just set, so it equals the
                     // pin; a pin of 1234 gives "Your track code is 1234" followed by a blank line
                     // and the instruction.
                     val textShare = "Your track code is ${requireView().findViewById<TextView>(R.id.textViewTrackCode).text}\n\nPlease enter this code in live tracker app"
                     // Setting the listener again on each reply replaces the earlier one, so
                     // sharing always sends the latest code.
                     requireView().findViewById<LinearLayout>(R.id.linearLayoutShare).setOnClickListener(object : View.OnClickListener{
                         override fun onClick(v: View?) {
                             val intent = Intent(android.content.Intent.ACTION_SEND)
                             intent.type = "text/plain"
                             intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Live Tracker")
                             intent.putExtra(android.content.Intent.EXTRA_TEXT, textShare)
                             // The chooser opens without a transition animation.
                             intent.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION
                             startActivity(
                                     Intent.createChooser(
                                             intent,
                                             "Share Via"
                                     )
                             )
                         }
                     })
                    // Only the success path stores the pin and link; the 422 path below shows and
                    // shares the code but does not save it.
                    prefManager.setUserTrackCodeServerSide(json_object.getString("pin"))
                    prefManager.setUserTrackCodeLinkServerSide(json_object.getString("link"))
                    requireView().findViewById<LinearLayout>(R.id.codeView).visibility = View.VISIBLE
                }, Response.ErrorListener { error ->
                         progressDialog.dismiss()
                         // Runs after the dismiss so that the dialog is closed even when the view
                         // is already gone.
                         if (view == null) return@ErrorListener
                    // 422 means a track code already exists; its details come in the error body
                    if (error.networkResponse != null && error.networkResponse.statusCode == 422) {
                        val body = String(error.networkResponse.data,
                                Charset.forName("utf-8"))
                        println(body)
                        // The error body is expected to have the same "details" shape as a
                        // successful reply.
                        val json_object = JSONObject(body).getJSONObject("details")
                        requireView().findViewById<TextView>(R.id.textViewTrackCode).setText(json_object.getString("pin"))
                        val textShare = "Your track code is ${requireView().findViewById<TextView>(R.id.textViewTrackCode).text}\n\nPlease enter this code in live tracker app"
                        requireView().findViewById<LinearLayout>(R.id.linearLayoutShare).setOnClickListener(object : View.OnClickListener{
                            override fun onClick(v: View?) {
                                val intent = Intent(android.content.Intent.ACTION_SEND)
                                intent.type = "text/plain"
                                intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Live Tracker")
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, textShare)
                                intent.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION
                                startActivity(
                                        Intent.createChooser(
                                                intent,
                                                "Share Via"
                                        )
                                )
                            }
                        })
                    }
                    // This runs for every error, so the panel also opens when no code was loaded,
                    // still showing any earlier text.
                    requireView().findViewById<LinearLayout>(R.id.codeView).visibility = View.VISIBLE
                }){
            override fun getHeaders(): MutableMap<String, String> {
                val headers: MutableMap<String, String> = HashMap()
                headers["Authorization"] = prefManager.getUserTokenServerSide()
                return headers
            }
        }
        // This queue call and the one in verifyCode pass the fragment's context, while the list
        // loaders pass the application context.
        MySingleton.getInstance(context!!).addToRequestQueue(str_req)
    }


}
