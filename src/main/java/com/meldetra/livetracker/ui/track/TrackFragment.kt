/*
 * Shows one tracked user's position on a Google map next to the device's own location, either live
 * from the server or at a history position passed in. onViewCreated reads the fragment arguments
 * into fields, sets up ads, the bottom navigation and the offline banner, then starts the MapView.
 * onMapReady does the rest. If no history latitude was given, a Timer asks the server for the
 * user's location every 15 seconds and moves one marker and the camera; otherwise the marker is
 * placed once. Each server request goes through the shared Volley queue with the stored server
 * token as its Authorization header.
 */
package com.meldetra.livetracker.ui.track

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.meldetra.livetracker.InternetCheck
import com.meldetra.livetracker.MainActivity
import com.meldetra.livetracker.R
import com.meldetra.livetracker.util.Constants
import com.meldetra.livetracker.util.MySingleton
import com.meldetra.livetracker.util.PrefManager
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import de.hdodenhof.circleimageview.CircleImageView
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.nio.charset.Charset
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import org.json.JSONObject

@Suppress("DEPRECATION")
class TrackFragment : Fragment(), OnMapReadyCallback {
    /**
     * Assigned only in onMapReady. Any use before that throws
     * UninitializedPropertyAccessException, so every map access sits in onMapReady or in the
     * callbacks it registers.
     */
    private lateinit var mMap: GoogleMap
    lateinit var mAdView : AdView
    /**
     * Non-null only when the arguments carried a non-empty "id". While it is null, onMapReady
     * removes the marker and hides the user card, and each timer tick sends no request.
     */
    var userid: String? = null
    /**
     * A non-null value selects history mode. The polling timer is not started and the camera does
     * not follow the device's own fixes. It is set when "id" is non-null and "historyLat" is not
     * the empty string.
     */
    var historyLat: String? = null
    var historyLong: String? = null

    /**
     * Created in onViewCreated. Each request's getHeaders reads the token from it when Volley
     * builds the request, not when the request is queued.
     */
    private var prefManager: PrefManager? = null
    var userName: String? = null
    var userMobileNo: String? = null
    /**
     * Created only in live mode and cancelled in onDestroyView.
     */
    private var timer: Timer? = null
    /**
     * Holds the exact callback instance registered in onMapReady, because removeLocationUpdates in
     * onDestroyView needs that same object to stop the updates.
     */
    private var locationCallback: LocationCallback? = null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_track, container, false)
    }
    /**
     * Lateinit and assigned in onViewCreated before the first-visit check reads isLoaded.
     */
    private lateinit var mInterstitialAd: InterstitialAd
    @SuppressLint("SetTextI18n")

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        prefManager = PrefManager(context)
        // The nullable cast throws ClassCastException under any other host activity. The later !!
        // throws if the fragment is not attached.
        val mainActivity = (activity as MainActivity?)
        //Ad mob
        MobileAds.initialize(context,
            OnInitializationCompleteListener { })

        //Ad Mob
        mAdView = view.findViewById(R.id.adView)
        val adRequest: AdRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)

        // Loading is asynchronous. The check near the end of this method shows the ad only if
        // loading had already finished by then; otherwise it just logs.
        mInterstitialAd = InterstitialAd(context)
        mInterstitialAd.adUnitId = "ca-app-pub-0000000000000000/0000000000"
        mInterstitialAd.loadAd(AdRequest.Builder().build())

        val navbar = mainActivity!!.findViewById<BottomNavigationView>(R.id.nav_view)
        val linearLayoutMenu = mainActivity.findViewById<LinearLayout>(R.id.linearLayoutMenu)
        val llCheck = mainActivity.findViewById<LinearLayout>(R.id.llcheck)
        // Hides the activity's menu strip while this screen is shown.
        linearLayoutMenu.setVisibility(View.GONE)
        val menu = navbar.menu
        // Item index 2 is this screen's tab. getItem throws if the menu has fewer than three
        // items.
        val menuItem = menu.getItem(2)
        menuItem.isChecked = true

        // Toggles the activity's offline banner: GONE when the check reports internet, VISIBLE
        // otherwise.
        InternetCheck(InternetCheck.Consumer { internet ->
            if (internet) {
                llCheck.setVisibility(View.GONE)
            } else {
                llCheck.setVisibility(View.VISIBLE)
            }
        })
        if (arguments != null) {
            val id: String? = arguments!!.getString("id")
            val latArgument: String? = arguments!!.getString("historyLat")
            val longArgument: String? = arguments!!.getString("historyLong")
            val imageName: String? = arguments!!.getString("imagename")

            userName = arguments!!.getString("name")
            userMobileNo = arguments!!.getString("mobileNo")
            // Name, phone, dialer and profile image are filled only for a non-empty id. The
            // history coordinates are copied for any non-null id, even an empty one.
            if (id != null) {
                if (id != "") {
                    userid = id
                    requireView().findViewById<TextView>(R.id.textViewName).text =
                        userName
                    requireView().findViewById<TextView>(R.id.textViewPhone).text =
                        userMobileNo

                    requireView().findViewById<TextView>(R.id.textViewPhone)
                        .setOnClickListener {
                            val intent = Intent(Intent.ACTION_DIAL)
                            // The tel: URI opens the dialer with the number prefilled. ACTION_DIAL
                            // places no call by itself.
                            intent.data = Uri.parse("tel:$userMobileNo")
                            activity!!.startActivity(intent)
                        }
                    // A missing "imagename" argument becomes the text "null" here, and that text
                    // is appended to the image URL.
                    getImage(imageName.toString())
                }
                if (latArgument != "") {
                    historyLat = latArgument
                    historyLong = longArgument
                }
            }

        }

        // MapView needs onCreate forwarded before getMapAsync. The rest of its lifecycle is
        // forwarded in onResume, onPause, onDestroyView and onLowMemory.
        requireView().findViewById<MapView>(R.id.mapView).onCreate(savedInstanceState)
        requireView().findViewById<MapView>(R.id.mapView).getMapAsync(this)

        //Ad Mob
        if (prefManager!!.firstTimeTrackScreen == 1) {
            if (mInterstitialAd.isLoaded) {
                mInterstitialAd.show()
            } else {
                Log.d("TAG", "The interstitial wasn't loaded yet.")
            }
        }
        prefManager!!.setFirstTimeTrackScreen(1)

    }

    /**
     * Fetches the profile picture as JSON holding base64 text under "profile_image", decodes it to
     * a Bitmap and puts it in imageView3. view?. skips the update if the view is gone when the
     * response arrives.
     */
    private fun getImage(imageName: String) {
        val urlImage =
            Constants.GET_IMAGE_URL + imageName
        val stringRequest: StringRequest =
            @SuppressLint("RestrictedApi")
            object : StringRequest(
                Method.GET,
                urlImage,
                Response.Listener { response ->
                    val obj = JSONObject(response)
                    // getString throws JSONException when the key is absent.
                    val data: String? = obj.getString("profile_image")
                    val imageBytes =
                        Base64.decode(data, Base64.NO_WRAP)
                    val stream: InputStream = ByteArrayInputStream(imageBytes)

                    // decodeStream returns null for bytes that are not a supported image, and
                    // setImageBitmap(null) then clears the view.
                    val bitmap = BitmapFactory.decodeStream(stream)
                    view?.findViewById<CircleImageView>(R.id.imageView3)
                        ?.setImageBitmap(bitmap)
                },
                Response.ErrorListener { error ->
                    if (error.networkResponse != null) {
                        val res = error.networkResponse.data
                        val charset: Charset = Charset.forName("utf-8")
                        val json: String? = String(res, charset)
                        println(json)
                    }
                }) {
                @SuppressLint("RestrictedApi")

                override fun getHeaders(): MutableMap<String, String> {
                    val headers: MutableMap<String, String> = HashMap()
                    val userToken = prefManager!!.userTokenServerSide
                    headers["Authorization"] = userToken!!
                    return headers
                }


            }
        // context!! throws if the fragment is detached at call time.
        MySingleton.getInstance(context!!).addToRequestQueue(stringRequest)
    }


    /**
     * Sets up the map, device location updates, the marker, and then either live polling or the
     * single history position.
     */
    override fun onMapReady(googleMap: GoogleMap?) {
        mMap = googleMap!!
        mMap.mapType = GoogleMap.MAP_TYPE_HYBRID
        // Toggles the map between NORMAL and HYBRID. It starts as HYBRID, and any type other than
        // NORMAL switches to NORMAL.
        requireView().findViewById<FloatingActionButton>(R.id.floatingActionButton2)
            .setOnClickListener {
                println("maptype " + mMap.mapType)
                if (mMap.mapType == GoogleMap.MAP_TYPE_NORMAL) {
                    mMap.mapType = GoogleMap.MAP_TYPE_HYBRID
                } else {
                    mMap.mapType = GoogleMap.MAP_TYPE_NORMAL
                }
            }

        // With neither location permission granted, the method stops here. No own-location
        // updates, marker, address, distance or polling happen on this map load.
        if (ActivityCompat.checkSelfPermission(
                context!!,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                context!!,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        // Shows the device dot and lets mMap.myLocation return a fix, which the distance
        // calculations below depend on.
        mMap.isMyLocationEnabled = true
        val request = LocationRequest()
        request.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        val client =
            LocationServices.getFusedLocationProviderClient(context!!)
        // Updates are requested only with fine permission. With coarse alone, there are no device
        // fixes and the emergency button gets no listener, but the marker and polling still run.
        if (ContextCompat.checkSelfPermission(
                context!!,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            // A null looper delivers the callbacks on the calling thread's looper, which is the
            // main thread here, so the map calls inside are allowed.
            client.requestLocationUpdates(request, object : LocationCallback() {
                @SuppressLint("MissingPermission")
                override fun onLocationResult(locationResult: LocationResult) {
                    println(
                        "Latitude :${locationResult.lastLocation.latitude}\nLongitude :${locationResult.lastLocation.longitude}"
                    )

                    val latLng =
                        LatLng(
                            locationResult.lastLocation.latitude,
                            locationResult.lastLocation.longitude
                        )

                    try {
                        // The emergency button is rebound on every fix so it always sends the
                        // latest coordinates, and this code gives it no listener before the first
                        // fix. requireView throws once the view is gone, hence the try.
                        requireView().findViewById<FloatingActionButton>(R.id.floatingActionButton3)
                            .setOnClickListener {
                                sendNotification(
                                    locationResult.lastLocation.latitude,
                                    locationResult.lastLocation.longitude
                                )
                            }
                    } catch (e: Exception) {
                        println(e.message)
                    }

                    // In live mode the camera jumps to the device on every fix, while each poll
                    // response jumps it to the tracked user. Whichever arrives last decides the
                    // view.
                    if (historyLat == null) {
                        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16f))}

                }
            }.also { locationCallback = it }, null)
        }


        // The marker starts at this fixed position. In history mode it is moved right away; in
        // live mode it moves on the first poll response.
        val markerOptions = MarkerOptions().position(LatLng(50.0, 6.0)).title("Person is Here.")

        val myMarker = mMap.addMarker(markerOptions)
        // The arrow icon is rendered from a vector drawable, because BitmapDescriptorFactory
        // accepts only bitmaps.
        myMarker.setIcon(bitmapDescriptorFromVector(context!!, R.drawable.ic_fa_solid_location_arrowred_arrow))

        // Without a tracked user the marker is removed. The timer is still created in live mode,
        // but its ticks send nothing.
        if (userid == null) {
            myMarker.remove()
            requireView().findViewById<CardView>(R.id.cardViewUser)
                .setVisibility(View.GONE)
        } else {
            requireView().findViewById<CardView>(R.id.cardViewUser)
                .setVisibility(View.VISIBLE)
            if (historyLat == null) {
                myMarker.title = "$userName is here."
            } else {
                myMarker.title = "$userName was there."
            }
        }

        if (historyLat == null) {
            timer = Timer()
            // A delay of 0 and a period of 15000 ms send the first request at once, then one every
            // 15 s, for example at 0, 15 and 30 s. Only the enqueueing runs on the Timer thread;
            // Volley delivers the listeners on the main thread.
            timer!!.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    try {
                        if (userid != null) {
                            println("Repeat is working")
                            val urlUserDetails =
                                Constants.GET_USER_LOCATION_URL + userid
                            val stringRequest: StringRequest =
                                @SuppressLint("RestrictedApi")
                                object : StringRequest(
                                    Method.GET,
                                    urlUserDetails,
                                    Response.Listener {
                                        println("Notification Success :$it")
                                        val obj = JSONObject(it)
                                        // getJSONObject throws if "user_location" is missing. The
                                        // coordinates are read from its "lat" and "long" keys.
                                        val user: JSONObject? = obj.getJSONObject("user_location")

                                        val markerLatLng = LatLng(user!!.getDouble("lat"), user.getDouble("long"))
                                        try {
                                            // requireView throws once the view is destroyed, so a
                                            // late response is caught here instead of updating the
                                            // address.
                                            requireView().findViewById<TextView>(R.id.textViewAddress)
                                                .text = getAddressFromLatLng(context, markerLatLng)
                                        } catch (e: Exception) {
                                            println(e.localizedMessage)
                                        }

                                        val markerLocation = Location("Marker")
                                        markerLocation.latitude = user.getDouble("lat")
                                        markerLocation.longitude = user.getDouble("long")
                                        myMarker.position = markerLatLng

                                        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(markerLatLng, 16f))
                                        //Calculate Distance
                                        if (mMap.myLocation != null) {
                                            // distanceTo returns metres, and the division turns
                                            // them into kilometres. For example, 1234.5 m becomes
                                            // the text "1.2345 KM".
                                            val distance = (mMap.myLocation.distanceTo(markerLocation)/1000).toString()
                                            if (distance != "") {
                                                // view?. makes this a no-op when the response
                                                // arrives after the view is gone.
                                                view?.findViewById<TextView>(R.id.textViewCity)
                                                    ?.text = "$distance KM"
                                            }
                                        }

                                    },
                                    Response.ErrorListener { error ->
                                        println("Fail :${error?.networkResponse?.statusCode?.toString()}")
                                    }) {
                                    @SuppressLint("RestrictedApi")

                                    override fun getHeaders(): MutableMap<String, String> {
                                        val headers: MutableMap<String, String> = HashMap()
                                        val userToken = prefManager!!.userTokenServerSide
                                        headers["Authorization"] = userToken!!
                                        return headers
                                    }
                                }
                            // A tick can fire after the fragment detaches, and the request queue
                            // needs a context, so the request is dropped then.
                            if (context != null)
                                MySingleton.getInstance(context!!)
                                    .addToRequestQueue(stringRequest)

                        }
                    } catch (e: Exception) {
                        println(e.message)
                    }
                }
            }, 0, 15000)
        } else {
            val historyMarker: LatLng = LatLng(historyLat!!.toDouble(), historyLong!!.toDouble())

            try {
                requireView().findViewById<TextView>(R.id.textViewAddress)
                    .text = getAddressFromLatLng(context, historyMarker)
            } catch (e: Exception) {
                println(e.localizedMessage)
            }
            val markerLocation = Location("Marker")
            markerLocation.latitude = historyLat!!.toDouble()
            markerLocation.longitude = historyLong!!.toDouble()
            myMarker.position = historyMarker
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(historyMarker, 16f))
            //Calculate Distance
            if (mMap.myLocation != null) {
                val distance = (mMap.myLocation.distanceTo(markerLocation)/1000).toString()
                if (distance != "") {
                    requireView().findViewById<TextView>(R.id.textViewCity)
                        .text = "$distance KM"
                }
            }
        }

    }

    /**
     * POSTs the device coordinates passed in to the notification endpoint as form fields. A
     * success response is only printed.
     */
    fun sendNotification(latitude: Double, longitude: Double) {
        val urlMessage = Constants.NOTIFICATION_URL
        val stringRequest: StringRequest = @SuppressLint("RestrictedApi")
        object : StringRequest(Method.POST, urlMessage,
            Response.Listener {

                println("success " + it)

            },
            Response.ErrorListener { error ->

                if (error.networkResponse != null) {
                    val res = error.networkResponse.data
                    val charset: Charset = Charset.forName("utf-8")
                    val json: String? = String(res, charset)
                    println(json)
                }

            }) {
            @SuppressLint("RestrictedApi")

            override fun getHeaders(): MutableMap<String, String> {
                val headers: MutableMap<String, String> = HashMap()
                val userToken = prefManager!!.userTokenServerSide
                headers["Authorization"] = userToken!!
                return headers
            }

            @SuppressLint("RestrictedApi")

            override fun getParams(): MutableMap<String, String>? {
                // For a POST, Volley form-encodes these params into the request body.
                // Double.toString gives values like "50.5".
                val params: MutableMap<String, String> = HashMap()

                params["lat"] = latitude.toString()
                params["lng"] = longitude.toString()

                return params
            }
        }
        MySingleton.getInstance(context!!).addToRequestQueue(stringRequest)

    }

    /**
     * Returns the first address line of the nearest match, or "" when the lookup fails. The catch
     * covers an empty result list (index error), a null list and geocoder I/O errors.
     */
    fun getAddressFromLatLng(context: Context?, latLng: LatLng): String {
        var address: String = ""
        val geocoder = Geocoder(context, Locale.getDefault())
        try {
            val addresses: List<Address>? = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1)
            address = addresses!!.get(0).getAddressLine(0) // 0 to obtain first possible address
        } catch (e: Exception) {
            e.printStackTrace()
            address = ""
        }
        return address
    }

    /**
     * Draws the vector at its intrinsic size onto an ARGB_8888 bitmap of the same size, so the
     * marker icon keeps the drawable's own dimensions. The !! throws for an unknown resource id.
     */
    private fun bitmapDescriptorFromVector(context: Context, vectorResId: Int): BitmapDescriptor {
        val vectorDrawable = ContextCompat.getDrawable(context, vectorResId)
        vectorDrawable!!.setBounds(
            0,
            0,
            vectorDrawable.getIntrinsicWidth(),
            vectorDrawable.getIntrinsicHeight()
        )
        val bitmap = Bitmap.createBitmap(
            vectorDrawable.getIntrinsicWidth(),
            vectorDrawable.getIntrinsicHeight(),
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        vectorDrawable.draw(canvas)
        return BitmapDescriptorFactory.fromBitmap(bitmap)
    }
    override fun onResume() {
        super.onResume()
        requireView().findViewById<MapView>(R.id.mapView).onResume()
    }

    override fun onPause() {
        super.onPause()
        requireView().findViewById<MapView>(R.id.mapView).onPause()
    }

    /**
     * The view still exists during onDestroyView, so requireView works here. Cancelling the timer
     * stops further ticks, but a request already queued can still complete.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        requireView().findViewById<MapView>(R.id.mapView).onDestroy()
        // The polling and the location updates started in onMapReady end with the view.
        timer?.cancel()
        // A fresh client is used only to unregister. Removal matches on the stored callback
        // instance.
        locationCallback?.let { LocationServices.getFusedLocationProviderClient(requireContext()).removeLocationUpdates(it) }
    }

    /**
     * Forwards low-memory signals to the MapView, as its lifecycle contract requires.
     */
    override fun onLowMemory() {
        super.onLowMemory()
        requireView().findViewById<MapView>(R.id.mapView).onLowMemory()
    }

}
