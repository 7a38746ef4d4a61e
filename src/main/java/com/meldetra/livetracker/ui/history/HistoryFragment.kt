/*
 * Shows one selected user's history: when the view is created it loads ads, hides the host
 * activity's menu bar, toggles the activity's connectivity banner and requests the list of added
 * members. The member response fills a name spinner, and each selection sends a second request
 * whose response fills the recycler view with that user's history. Both requests are Volley
 * StringRequests that carry the saved server token in an Authorization header and keep the shared
 * progress dialog up until a response or error arrives. prefManager and progressDialog are set in
 * onViewCreated and must exist before either request method runs.
 */
package com.meldetra.livetracker.ui.history

import android.app.ProgressDialog
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.meldetra.livetracker.InternetCheck
import com.meldetra.livetracker.MainActivity
import com.meldetra.livetracker.R
import com.meldetra.livetracker.adapter.HistoryAdapter
import com.meldetra.livetracker.adapter.MemberSearchAdapter
import com.meldetra.livetracker.adapter.UserAdapter
import com.meldetra.livetracker.model.MemberList
import com.meldetra.livetracker.model.UserList
import com.meldetra.livetracker.util.Constants
import com.meldetra.livetracker.util.MySingleton
import com.meldetra.livetracker.util.PrefManager
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.gson.Gson

import java.nio.charset.Charset
import java.util.ArrayList
import java.util.Arrays
import java.util.HashMap

import com.meldetra.livetracker.model.History

class HistoryFragment : Fragment() {


    public var member_List: ArrayList<MemberList>? = null
    public var memberSearchAdapter: MemberSearchAdapter? = null
    public var historyAdapter: HistoryAdapter? = null

    /**
     * Holds the single UserList parsed from the member response; the spinner code reads it only at
     * index 0.
     */
    public var user_List: ArrayList<UserList>? = null
    private lateinit var mInterstitialAd: InterstitialAd
    /**
     * Built from user_List; both the spinner's name list and its selection listener read users
     * through its mUserList.
     */
    public var userAdapter: UserAdapter? = null
    public var history_List: ArrayList<History>? = null

    private var prefManager: PrefManager? = null
    private var progressDialog: ProgressDialog? = null
    private var adapter: HistoryAdapter? = null
    lateinit var  mAdView : AdView


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_history, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Created before getMemberList, whose getHeaders reads the server token from it.
        prefManager = PrefManager(context)

            // One dialog is shared by both requests: shown before each is queued and dismissed in
            // both the success and error listeners.
            progressDialog = ProgressDialog(context);
            progressDialog!!.setMessage("Please Wait ..");
        // main is dereferenced with !! below, so this fragment expects to be hosted by
        // MainActivity.
        val main: MainActivity? = activity as MainActivity?;

        MobileAds.initialize(context) {}

        mAdView = view.findViewById(R.id.adView)
        val adRequest = AdRequest.Builder().build()
         mAdView.loadAd(adRequest)

        // Loaded now so it may be ready when the member list arrives; it is shown there only if
        // isLoaded is true by then.
        mInterstitialAd = InterstitialAd(context)
        mInterstitialAd.adUnitId = "YOUR_AD_UNIT_ID"
        mInterstitialAd.loadAd(AdRequest.Builder().build());

        // The menu bar and llcheck belong to the activity's layout, not this fragment's view.
        val linearLayoutMenu = main!!.findViewById<LinearLayout>(R.id.linearLayoutMenu)
        linearLayoutMenu.setVisibility(View.GONE)
        val llcheck = main.findViewById<LinearLayout>(R.id.llcheck)
            // The callback receives a boolean: true hides the connectivity banner, false shows it.
            InternetCheck(InternetCheck.Consumer { internet ->
            if (internet) {
                llcheck.setVisibility(View.GONE)

            }  else {

                llcheck.setVisibility(View.VISIBLE)

            }
        })

        // The layout manager is set once here; getHistoryDetail only swaps adapters on this same
        // recycler view.
        val layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        val recyclerView: RecyclerView = requireView().findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(layoutManager)

        // Only exceptions thrown while building or queueing the request are caught here; the
        // listeners run later and handle their own.
        try {
            getMemberList()
        }catch (e:Exception){
            println(e.localizedMessage)
        }

    }

    private fun getMemberList() {



        progressDialog!!.show()
        val stringRequest = object : StringRequest(
            Method.GET, Constants.ADDED_MEMBER_LIST_URL,
            Response.Listener { response ->

                progressDialog!!.dismiss()
                try {
                    System.out.println("userlist "+ response)
                    val gson = Gson()
                    // Gson parses the whole body as one UserList object, so this list always holds
                    // exactly one element, which is why the code below indexes [0].
                    user_List = ArrayList<UserList>()
                    user_List!!.addAll(
                        Arrays.asList(
                            gson.fromJson(
                                response,
                                UserList::class.java
                            )
                        )
                    )

                    userAdapter = UserAdapter(
                        user_List!!,
                        context,
                        activity as MainActivity,
                        prefManager
                    )


                    // Example: with users_details names A, B, C and an item count of 3, stringList
                    // becomes [A, B, C], so spinner position 1 maps back to users_details[1] in
                    // onItemSelected.
                    val stringList : MutableList<String> = mutableListOf<String>()
                    for (i in 0 until userAdapter!!.itemCount) {
                        stringList.add(userAdapter!!.mUserList[0].users_details[i].name!!)
                    }
                    try {
                    val adapter =
                        ArrayAdapter<String>(context!!, android.R.layout.simple_list_item_1, stringList)
                    val nameSpinner: Spinner = requireView().findViewById(R.id.spinnerName)
                    nameSpinner.setAdapter(adapter)
                        val spinner: Spinner = requireView().findViewById(R.id.spinnerName)
                        // A Spinner reports its initial selection once its adapter is set, so the
                        // first user's history is requested without a tap.
                        spinner.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
                            override fun onItemSelected(
                                parent: AdapterView<*>,
                                view: View,
                                position: Int,
                                id: Long
                            ) {

                                // position indexes the same users_details order used to build
                                // stringList.
                                val userId = userAdapter!!.mUserList[0].users_details[position].id!!
                                getHistoryDetail(userId)

                            }

                            override fun onNothingSelected(parent: AdapterView<*>) {}
                        })
                        // The image opens the spinner's dropdown by simulating a click on it.
                        val imageview  = requireView().findViewById<ImageView>(R.id.imageView2)
                        imageview.setOnClickListener( object : View.OnClickListener{
                            override fun onClick(v: View?) {
                                requireView().findViewById<Spinner>(R.id.spinnerName).performClick()
                            }

                        })
                    } catch (e :Exception){

                        System.out.println(e.message)

                    }


                    // Shown after the member list is processed, not at load time.
                    if (mInterstitialAd.isLoaded) {
                        mInterstitialAd.show()
                    } else {
                        Log.d("TAG", "The interstitial wasn't loaded yet.")
                    }


                } catch (e: Exception) {
                    println(e.localizedMessage)
                }

            },
            Response.ErrorListener { error ->
                progressDialog!!.dismiss()
                // networkResponse is null when no HTTP response came back, for example on a
                // timeout; the catch then swallows the resulting exception.
                try {
                    System.out.println("Fail :" + error.networkResponse.statusCode)
                } catch (k: Exception) {

                }

            }) {
            // Sends the token stored in PrefManager as the Authorization header.
            override fun getHeaders(): MutableMap<String, String> {
                val params: MutableMap<String, String> = HashMap()
                val key = prefManager!!.userTokenServerSide
                params["Authorization"] = key
                return params
            }
        }
        // Queued through MySingleton using the application context rather than the fragment's
        // context.
        MySingleton.getInstance(context!!.applicationContext).addToRequestQueue(stringRequest)
    }

    fun getHistoryDetail(id: String) {

        // Clearing the adapter removes the previous user's rows while the new request is pending;
        // if the request fails, the list stays empty.
        val recyclerView: RecyclerView = requireView().findViewById(R.id.recyclerView);
        recyclerView.setAdapter(null)


        progressDialog!!.show()
        val stringRequest = object : StringRequest(
            Method.GET, Constants.HISTORY_URL + id,
            Response.Listener { response ->
                progressDialog!!.dismiss()
                val gson = Gson()

                try {
                // As with the member list, the body is parsed as one History object, so
                // history_List holds a single element that is handed to HistoryAdapter.
                history_List = ArrayList<History>()
                history_List!!.addAll(
                    Arrays.asList(
                        gson.fromJson(
                            response,
                            History::class.java
                        )
                    )
                )
                    historyAdapter = HistoryAdapter(history_List!!, context,activity as MainActivity)
                    requireView().findViewById<RecyclerView>(R.id.recyclerView).setAdapter(historyAdapter)
                } catch (e: Exception) {

                    System.out.println(e)

                }

            },
            Response.ErrorListener { error ->
                progressDialog!!.dismiss()
                // The toast appears only when the server returned an HTTP response; errors without
                // one just dismiss the dialog.
                if (error.networkResponse != null) {
                    val errorString = String(error.networkResponse.data, Charset.forName("utf-8"))
                    System.out.println(errorString)
                    Toast.makeText(context, "No history found for this user.", Toast.LENGTH_LONG).show()
                }

            }) {
            // Uses the same Authorization header as the member request.
            override fun getHeaders(): MutableMap<String, String> {
                val params: MutableMap<String, String> = HashMap()
                val key = prefManager!!.userTokenServerSide
                params["Authorization"] = key
                return params
            }
        }
        MySingleton.getInstance(context!!.applicationContext).addToRequestQueue(stringRequest)


    }
}
