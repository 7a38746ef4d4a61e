/*
 * Asks the fused location provider for high-accuracy updates when the service is created and posts
 * each result's latest fix to the server as the form fields lat and long. Every post carries the
 * stored Authorization value, and its reply is ignored; a failure prints only the HTTP status, or
 * null when no response came. onBind answers null, so the service can be started but not bound.
 */
package com.meldetra.livetracker.tracker

import android.annotation.SuppressLint
import android.app.Service
import android.content.Intent
import android.location.Location
import android.os.IBinder
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.meldetra.livetracker.util.Constants
import com.meldetra.livetracker.util.MySingleton
import com.meldetra.livetracker.util.PrefManager

/** Started once location is granted: sends each location fix of the device to the server. */
class TrackerService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    @SuppressLint("MissingPermission")
    override fun onCreate() {
        super.onCreate()
        val request = LocationRequest()
        request.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        LocationServices.getFusedLocationProviderClient(this)
            .requestLocationUpdates(request, object : LocationCallback() {
                override fun onLocationResult(locationResult: LocationResult) {
                    // Only the last location of each batched result is sent.
                    sendLocation(locationResult.lastLocation)
                }
            }, null)
    }

    private fun sendLocation(location: Location) {
        // Created per fix and read inside getHeaders, so the token sent is the one stored when the
        // request goes out.
        val prefManager = PrefManager(this)
        val request = object : StringRequest(Method.POST, Constants.SET_USER_LOCATION_URL,
            Response.Listener { },
            Response.ErrorListener { error -> println("Fail :" + error.networkResponse?.statusCode) }) {
            override fun getHeaders(): MutableMap<String, String> =
                hashMapOf("Authorization" to prefManager.userTokenServerSide)

            override fun getParams(): MutableMap<String, String> =
                hashMapOf("lat" to location.latitude.toString(), "long" to location.longitude.toString())
        }
        MySingleton.getInstance(this).addToRequestQueue(request)
    }
}
