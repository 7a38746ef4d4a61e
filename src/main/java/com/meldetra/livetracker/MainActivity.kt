/*
 * Serves as the app's entry screen. It first requires the GPS provider to be on, then sends
 * first-time users to Welcome and users with no cached Google account to Login. Otherwise it wires
 * the bottom navigation and an overflow menu, which swap fragments into the nav host container
 * through switchFragment. A signed-in but unregistered account is posted to the login endpoint
 * with Volley; the returned token and user id go into PrefManager and MyMemberFragment is shown,
 * or RegisterProfileFragment on a 401. TrackerService starts only once location permission is
 * granted, and a rewarded ad loaded at creation is shown, if ready, on back press together with an
 * exit confirmation.
 */
package com.meldetra.livetracker

import android.Manifest
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.annotation.NonNull
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.navigation.findNavController
import androidx.navigation.ui.setupWithNavController
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.meldetra.livetracker.tracker.TrackerService
import com.meldetra.livetracker.ui.history.HistoryFragment
import com.meldetra.livetracker.ui.mymember.MyMemberFragment
import com.meldetra.livetracker.ui.profile.ProfileFragment
import com.meldetra.livetracker.ui.profile.RegisterProfileFragment
import com.meldetra.livetracker.ui.track.TrackFragment
import com.meldetra.livetracker.util.Constants
import com.meldetra.livetracker.util.MySingleton
import com.meldetra.livetracker.util.PrefManager
import com.meldetra.livetracker.util.StringShifter
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdCallback
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.material.bottomnavigation.BottomNavigationView
import kotlinx.android.synthetic.main.activity_main.*
import org.json.JSONException
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    /**
     * Assigned only in the GPS-enabled branch of onCreate; every listener that dereferences it
     * with !! is registered after that assignment.
     */
    private var prefManager: PrefManager? = null
    /**
     * Request code sent with the location permission request and matched again in
     * onRequestPermissionsResult.
     */
    private val PERMISSIONS_REQUEST = 1
    /**
     * Created in onCreate before doLogin can be called, so doLogin's show and dismiss calls rely
     * on it already existing.
     */
    private var progressDialog: ProgressDialog? = null
    private lateinit var mGoogleSignInClient: GoogleSignInClient;
    /**
     * Assigned at the start of onCreate before any early return, so showVideoAd can read it from
     * any later back press.
     */
    private lateinit var rewardedAd: RewardedAd

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Initialize the Mobile Ads SDK.
        MobileAds.initialize(this) {}
        // Use an activity context to get the rewarded video instance.
        rewardedAd = RewardedAd(this, "ca-app-pub-3940256099942544/5224354917")
        // Both callbacks are empty; whether the ad is ready is only read later through
        // rewardedAd.isLoaded in showVideoAd.
        val adLoadCallback = object : RewardedAdLoadCallback() {
            override fun onRewardedAdLoaded() {
                // Ad successfully loaded.
            }

            override fun onRewardedAdFailedToLoad(adError: LoadAdError) {
                // Ad failed to load.
            }
        }
        rewardedAd.loadAd(AdRequest.Builder().build(), adLoadCallback)

        val locationManager = this.getSystemService(Context.LOCATION_SERVICE) as LocationManager

        // Shows the llcheck view when the check reports no connectivity and hides it otherwise;
        // internet!! assumes the consumer is handed a non-null Boolean.
        InternetCheck(InternetCheck.Consumer { internet ->
            if (internet!!) {
                llcheck.visibility = View.GONE
            } else {
                llcheck.visibility = View.VISIBLE
            }
        })

        // With the GPS provider off, the activity opens the location settings screen and finishes,
        // so no preferences, navigation, permission request or tracker service are set up in that
        // launch.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Toast.makeText(
                this,
                "Please enable location services",
                Toast.LENGTH_SHORT
            ).show()
            buildAlertMessageNoGps()
            finish()

        } else {


            progressDialog = ProgressDialog(this)
            progressDialog!!.setMessage("Please Wait ..")
            prefManager = PrefManager(applicationContext)
            // A first-time user goes to Welcome, and the return skips every listener, the
            // permission request and the navigation setup below.
            if (prefManager!!.isFirstTime) {
                startActivity(Intent(this, Welcome::class.java))
                finish()
                return
            } else {
                // Configure Google Sign In
                val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(getString(R.string.web_client_id))
                    .requestEmail()
                    .build()

                mGoogleSignInClient = GoogleSignIn.getClient(this, gso)

                // A null account sends the user to Login. A cached account shows TrackFragment
                // when the registered flag is set; otherwise it calls doLogin with the email and a
                // value derived from it by StringShifter with 7.
                val account = GoogleSignIn.getLastSignedInAccount(this)
                if (account != null) {
                    //Logged in
                    if (prefManager!!.isRegistred) {
                        switchFragment(TrackFragment())
                    } else {
                        // The request is asynchronous: onCreate continues, and the response later
                        // replaces whichever fragment is showing.
                        doLogin(
                            account.email,
                            StringShifter().shiftChars(
                                account.email.toString(), 7
                            )
                        )
                    }

                } else {
                    intent = Intent(getApplicationContext(), Login::class.java)
                    startActivity(intent)
                    finish()
                    return
                }

                // About, contact and privacy entries work the same way. Each closes the overflow
                // menu and opens WebFragment with a different "dataurl" argument: "aboutus",
                // "conditions" or "policy".
                textViewAboutUs.setOnClickListener {
                    linearLayoutMenu.visibility = View.GONE
                    var bundle = Bundle()
                    bundle.putString("dataurl", "aboutus")
                    var fragobj = WebFragment()
                    fragobj.setArguments(bundle)
                    switchFragment(fragobj)
                }
                textViewContactUs.setOnClickListener {
                    linearLayoutMenu.visibility = View.GONE
                    var bundle = Bundle()
                    bundle.putString("dataurl", "conditions")
                    var fragobj = WebFragment()
                    fragobj.setArguments(bundle)
                    switchFragment(fragobj)
                }

                textViewPrivacyPolicy.setOnClickListener {
                    linearLayoutMenu.visibility = View.GONE
                    var bundle = Bundle()
                    bundle.putString("dataurl", "policy")
                    var fragobj = WebFragment()
                    fragobj.setArguments(bundle)
                    switchFragment(fragobj)
                }

                // Shares the store link as plain text through a system chooser, titled "Live
                // Tracker".
                textViewDonation.setOnClickListener {
                    linearLayoutMenu.visibility = View.GONE
                    val sharingIntent = Intent()
                    sharingIntent.setAction(Intent.ACTION_SEND)
                    sharingIntent.setType("text/plain")
                    sharingIntent.putExtra(
                        Intent.EXTRA_TEXT,
                        "https://play.google.com/store/apps/details?id=com.meldetra.livetracker"
                    )
                    startActivity(Intent.createChooser(sharingIntent, "Live Tracker"))
                }
                // Clears the registered flag and the four stored server-side values. A later
                // Google sign-in therefore goes through doLogin again instead of straight to
                // TrackFragment.
                textViewLogout.setOnClickListener {
                    mGoogleSignInClient.signOut();
                    prefManager!!.setisRegistred(false)
                    prefManager!!.setUserIdServerSide("")
                    prefManager!!.setUserTokenServerSide("")
                    prefManager!!.setUserTrackCodeServerSide("")
                    prefManager!!.setUserTrackCodeLinkServerSide("")
                    intent = Intent(getApplicationContext(), Login::class.java)
                    startActivity(intent)
                    finish()
                }
            }
            // If permission is missing, only the request is made here; the service is then started
            // from onRequestPermissionsResult once the user grants it.
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                    PERMISSIONS_REQUEST
                )
            } else {
                startTrackerService();
            }

            val navView: BottomNavigationView = findViewById(R.id.nav_view)

            // The item listener assigned further down replaces the one installed here for item
            // taps, so tabs switch fragments through switchFragment rather than by navigating.
            val navController = findNavController(R.id.nav_host_fragment)
            navView.setupWithNavController(navController)

            // Hiding the bottom bar also closes the overflow menu so it is not left open without
            // its bar. Showing the bar again does not reopen the menu.
            findViewById<ImageView>(R.id.imageViewHideShow).setOnClickListener {
                if (navView.visibility == View.VISIBLE) {
                    navView.visibility = View.GONE
                    if (linearLayoutMenu.visibility == View.VISIBLE) {
                        linearLayoutMenu.visibility = View.GONE
                    }
                } else {
                    navView.visibility = View.VISIBLE
                }
            }

            navView.setOnNavigationItemSelectedListener(object :
                BottomNavigationView.OnNavigationItemSelectedListener {
                override fun onNavigationItemSelected(item: MenuItem): Boolean {
                    // Each tab replaces the hosted fragment, while "more" only toggles the
                    // overflow menu. Returning true marks the tapped item as selected, including
                    // for ids not listed here.
                    when (item.itemId) {
                        R.id.navigation_track -> {
                            // Passes 0 to the preference each time the track tab is chosen, before
                            // a fresh TrackFragment is created.
                            prefManager!!.setFirstTimeTrackScreen(0)
                            switchFragment(TrackFragment());
                            return true;
                        }
                        R.id.navigation_history -> {
                            switchFragment(HistoryFragment());
                            return true;
                        }
                        R.id.navigation_profile -> {
                            switchFragment(ProfileFragment());
                            return true;
                        }
                        R.id.navigation_member -> {
                            switchFragment(MyMemberFragment());
                            return true;
                        }
                        R.id.navigation_more -> {
                            if (linearLayoutMenu.visibility == View.GONE) {
                                linearLayoutMenu.visibility = View.VISIBLE;
                            } else {
                                linearLayoutMenu.visibility = View.GONE;
                            }

                            return true;
                        }

                    }
                    return true;
                }

            })

            // Open registration or a location sent by notification, if requested
            val intent = getIntent();
            // A "userRegister" extra takes precedence over a "notification" extra; only one of
            // them is handled per launch.
            if (intent != null) {
                if (intent.getBooleanExtra("userRegister", false)) {
                    Toast.makeText(
                        getApplicationContext(),
                        "Please Register to continue ..",
                        Toast.LENGTH_LONG
                    ).show()
                    switchFragment(RegisterProfileFragment())
                } else if (intent.getStringExtra("notification") != null) {
                    // The notification extra must be a JSON object with "message", "lat" and
                    // "lng". For example, {"message":"m","lat":"12.5","lng":"77.1"} opens
                    // TrackFragment with historyLat "12.5" and historyLong "77.1", and its id,
                    // name, mobileNo and imagename arguments are blank.
                    if (!intent.getStringExtra("notification")!!.equals("")) {
                        try {
                            val obj = JSONObject(intent.getStringExtra("notification")!!)
                            val message = obj.getString("message")
                            val lat = obj.getString("lat")
                            val lng = obj.getString("lng")
                            var bundle = Bundle()
                            bundle.putString("id", "")
                            bundle.putString("name", "")
                            bundle.putString("mobileNo", "")
                            bundle.putString("historyLat", lat)
                            bundle.putString("historyLong", lng)
                            bundle.putString("imagename", "")
                            var fragobj = TrackFragment()
                            fragobj.setArguments(bundle)
                            switchFragment(fragobj)
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            println(e.message)
                        }
                    }
                }
            }
        }
    }

    /**
     * Opens the system location settings screen directly rather than showing a dialog; onCreate
     * then finishes the activity.
     */
    private fun buildAlertMessageNoGps() {
        startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    /**
     * Posts email and password as form parameters to Constants.LOGIN_URL through the shared
     * request queue, with the progress dialog shown until a response or error arrives. Success
     * expects JSON with "token" and "user_detail", where the latter is itself a JSON string
     * holding "id". For example, token "abc" is stored as "Bearer abc".
     */
    private fun doLogin(email: String?, password: String?) {

        progressDialog!!.show()
        val stringRequest: StringRequest = object : StringRequest(
            Request.Method.POST,
            Constants.LOGIN_URL,
            Response.Listener { response ->
                //dismiss progressbar
                println("Respose " + response)
                progressDialog!!.dismiss()
                val jsonObject = JSONObject(response)
                prefManager?.setUserTokenServerSide("Bearer " + jsonObject.getString("token"))
                // user_detail arrives as a string, so it is parsed a second time to reach its id.
                prefManager?.setUserIdServerSide(JSONObject(jsonObject.getString("user_detail")).getString("id"))
                if (prefManager != null)
                    prefManager!!.setisRegistred(true)
                switchFragment(MyMemberFragment())
            },
            Response.ErrorListener {
                System.out.println(it.toString())
                progressDialog!!.dismiss()
                // Only a 401 leads to registration. Any other error, including one with no network
                // response, just closes the dialog.
                if (it.networkResponse != null) {
                    val response = it.networkResponse
                    if (it.networkResponse != null && response.statusCode == 401) {
                        Toast.makeText(
                            getApplicationContext(),
                            "Please Register to continue ..",
                            Toast.LENGTH_LONG
                        ).show()
                        switchFragment(RegisterProfileFragment())
                    }
                }
            }) {
            // Volley reads these as the POST form body. A null email or password is left out
            // instead of being sent empty.
            override fun getParams(): MutableMap<String, String> {
                //Adding parameters
                val params = HashMap<String, String>()
                if (email != null) {
                    params.put("email", email)
                }
                if (password != null) {
                    params.put("password", password)
                }
                return params
            }
        }
        //Adding request to the queue
        MySingleton.getInstance(this).addToRequestQueue(stringRequest)
    }

    private fun startTrackerService() {
        val intent = Intent(this, TrackerService::class.java)
        startService(intent)
    }

    /**
     * Replaces whatever occupies the nav host container without adding to the back stack, so back
     * presses never return to an earlier fragment. The commit runs asynchronously.
     */
    fun switchFragment(fragment: Fragment) {
        val fm: FragmentManager = supportFragmentManager
        val fragmentTransaction: FragmentTransaction = fm.beginTransaction()
        fragmentTransaction.replace(R.id.nav_host_fragment, fragment)
        fragmentTransaction.commit()
    }

    /**
     * super is not called, so back never closes the activity by itself. The ad, if loaded, and the
     * exit dialog are both shown, and the activity finishes only through the dialog's yes button.
     */
    override fun onBackPressed() {
        showVideoAd()
        showExitDialog()
    }

    private fun showVideoAd() {
        // isLoaded is false while loading is still running or after it failed; in that case only a
        // debug line is logged.
        if (rewardedAd.isLoaded) {
            val adCallback = object : RewardedAdCallback() {
                override fun onRewardedAdOpened() {
                    // Ad opened.
                }

                override fun onRewardedAdClosed() {
                }

                override fun onUserEarnedReward(@NonNull reward: RewardItem) {
                    // User earned reward.
                }

                override fun onRewardedAdFailedToShow(adError: AdError) {
                    // Ad failed to display.
                }
            }
            rewardedAd.show(this, adCallback)
        } else {
            Log.d("TAG", "The rewarded ad wasn't loaded yet.")
        }
    }

    /**
     * The negative button only dismisses the dialog and leaves the activity open.
     */
    private fun showExitDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Exit !")
        builder.setMessage("Do you wants to exit ?")
        builder.setPositiveButton(android.R.string.yes,
            DialogInterface.OnClickListener { dialog, which ->
                finish()
            })

        builder.setNegativeButton(android.R.string.no, DialogInterface.OnClickListener { dialog, which ->
        })

        builder.show()
    }


    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Exactly one grant result is expected because a single permission was requested. On
        // denial or a cancelled request, a toast is shown and the tracker service is not started
        // in this launch.
        if (requestCode == PERMISSIONS_REQUEST && grantResults.size == 1
            && grantResults[0] == PackageManager.PERMISSION_GRANTED
        ) {
            startTrackerService()
        } else {
            Toast.makeText(
                getApplicationContext(),
                "Please grant permission required to run this app",
                Toast.LENGTH_LONG
            ).show()
        }
    }
}
