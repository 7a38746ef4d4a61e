/*
 * Drives the tracking screens of a signed-in member through Robolectric. Each test registers users
 * on the server, links a member to owners, launches MainActivity as that member, and checks what
 * TrackFragment, HistoryFragment and TrackerService show or send. fix feeds GPS positions through
 * Robolectric's shadow LocationManager. The expected distance text is rebuilt here with
 * Location.distanceTo. Server state is read back through api and server.alerts, and waitUntil
 * covers the asynchronous answers between each step and its check.
 */
package com.meldetra.livetracker

import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.GoogleMap
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.meldetra.livetracker.tracker.TrackerService
import com.meldetra.livetracker.ui.history.HistoryFragment
import com.meldetra.livetracker.ui.track.TrackFragment
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TrackTest : AppTest() {

    /**
     * Delivers a GPS position to every listener registered with the shadow LocationManager.
     */
    private fun fix(lat: Double, lng: Double) {
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lng
            // A new Location has time 0, so the position is stamped with the current time.
            time = System.currentTimeMillis()
        }
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(location)
    }

    /**
     * Replaces the shown screen with a TrackFragment for these arguments and waits until it is the
     * top, resumed fragment before returning it.
     */
    private fun trackScreen(main: MainActivity, arguments: Bundle): TrackFragment {
        main.switchFragment(TrackFragment().apply { setArguments(arguments) })
        waitUntil { main.supportFragmentManager.fragments.last().let { it is TrackFragment && it.isResumed } }
        return main.screen()
    }

    /**
     * Builds the arguments TrackFragment takes for a tracked member from a register result; an
     * empty imagename means no photo to load.
     */
    private fun member(owner: Pair<String, org.json.JSONObject>) = Bundle().apply {
        putString("id", owner.second.getString("id"))
        putString("name", owner.second.getString("name"))
        putString("mobileNo", owner.second.getString("contact_no"))
        putString("imagename", "")
    }

    /**
     * Expected text of the distance field: metres from distanceTo divided by 1000 as a Float, so
     * 1500 m gives "1.5 KM".
     */
    private fun distance(from: Location, lat: Double, lng: Double) =
        (from.distanceTo(Location("Marker").apply { latitude = lat; longitude = lng }) / 1000).toString() + " KM"

    @Test
    fun trackingAMemberPollsItsLocationAndShowsTheDistance() {
        val owner = register("Ann")
        val member = register("Bob")
        link(member, owner)
        // The owner's last known position, which the member's screen polls from the server.
        api("POST", "set_user_location", mapOf("lat" to 50.7, "long" to 7.1), owner.first)
        val main = launchAs(member)
        fix(50.0, 7.0)
        val screen = trackScreen(main, member(owner))
        val view = screen.requireView()
        assertEquals(View.VISIBLE, view.findViewById<CardView>(R.id.cardViewUser).visibility)
        assertEquals("Ann", view.findViewById<TextView>(R.id.textViewName).text.toString())
        val me = Location(LocationManager.GPS_PROVIDER).apply { latitude = 50.0; longitude = 7.0 }
        // The text only settles once both the member's position and a polled owner position are
        // in, so the test waits for the exact string rather than checking once.
        waitUntil { view.findViewById<TextView>(R.id.textViewCity).text.toString() == distance(me, 50.7, 7.1) }

        view.findViewById<TextView>(R.id.textViewPhone).performClick()
        // Clicking the phone field starts a dial intent for the owner's contact number.
        assertEquals("tel:" + owner.second.getString("contact_no"), shadowOf(main).nextStartedActivity.dataString)
    }

    @Test
    fun leavingTrackEndsPollingAndLocationUpdatesAndIgnoresItsLateImage() {
        val owner = register("Kim", image = photo("kim.png"))
        val member = register("Lea")
        link(member, owner)
        // java.util.Timer names its threads "Timer-" plus a number; those alive before launch are
        // subtracted, so only timers started by this test are counted.
        val timers = { Thread.getAllStackTraces().keys.filter { it.name.startsWith("Timer-") && it.isAlive }.toSet() }
        val before = timers()
        val main = launchAs(member)
        val gps = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        // Right after launch, two GPS listeners and two new timers are running.
        waitUntil { gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size == 2 && (timers() - before).size == 2 }

        // Naming the owner's photo makes this screen fetch an image whose answer can arrive after
        // the screen is gone.
        main.switchFragment(TrackFragment().apply { arguments = member(owner).apply { putString("imagename", "kim.png") } })
        // Each switch is run at once, so the next one starts from a settled back stack.
        main.supportFragmentManager.executePendingTransactions()
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_profile
        main.supportFragmentManager.executePendingTransactions()
        // Lets outstanding answers, the late image included, arrive after both screens have been
        // left.
        waitForAnswers()
        // Only the navigation host's own start screen, which stays under the others, keeps its polling and updates.
        waitUntil { gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size == 1 && (timers() - before).size == 1 }
    }

    @Test
    fun mapTypeButtonTogglesNormalAndHybrid() {
        val main = launchAs(register("Cat"))
        val screen = main.screen<TrackFragment>()
        // mMap is private, so it is read by reflection; it stays null until the map is ready,
        // which the next line waits for.
        val map = TrackFragment::class.java.getDeclaredField("mMap").apply { isAccessible = true }
        waitUntil { (map.get(screen) as GoogleMap?) != null }
        val button = screen.requireView().findViewById<FloatingActionButton>(R.id.floatingActionButton2)
        // The map starts as hybrid, and each click flips between hybrid and normal.
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, (map.get(screen) as GoogleMap).mapType)
        button.performClick()
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, (map.get(screen) as GoogleMap).mapType)
        button.performClick()
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, (map.get(screen) as GoogleMap).mapType)
    }

    @Test
    fun emergencyButtonAlertsLinkedUsersWithTheOwnPosition() {
        val owner = register("Dan")
        val member = register("Eve")
        link(member, owner)
        val main = launchAs(member)
        val screen = trackScreen(main, member(owner))
        fix(48.1, 11.5)
        // The click listener is attached asynchronously, so a click before it exists would do
        // nothing.
        waitUntil { screen.requireView().findViewById<FloatingActionButton>(R.id.floatingActionButton3).hasOnClickListeners() }
        screen.requireView().findViewById<FloatingActionButton>(R.id.floatingActionButton3).performClick()
        // server.alerts holds alerts from every user, so they are filtered by sender and the
        // latest one from the member is checked.
        waitUntil { server.alerts.any { it["from"] == member.second.getInt("id") } }
        val alert = server.alerts.last { it["from"] == member.second.getInt("id") }
        assertEquals(owner.second.getInt("id"), alert["to"])
        // The alert carries the member's own position as strings and is addressed to the linked
        // owner.
        assertEquals("48.1", alert["lat"])
        assertEquals("11.5", alert["lng"])
    }

    @Test
    fun historyRowsOpenTrackAtThatPointAndMissingHistoryIsToasted() {
        val owner = register("Fay")
        val empty = register("Gus")
        val member = register("Hal")
        link(member, owner)
        link(member, empty)
        // Fay gets two positions and Gus, also linked, none, so one user has two history rows and
        // the other has none.
        api("POST", "set_user_location", mapOf("lat" to 52.5, "long" to 13.4), owner.first)
        api("POST", "set_user_location", mapOf("lat" to 52.6, "long" to 13.5), owner.first)
        val main = launchAs(member)
        fix(52.0, 13.0)
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_history
        waitUntil { main.supportFragmentManager.fragments.last().let { it is HistoryFragment && it.isResumed } }
        val view = main.screen<HistoryFragment>().requireView()
        val list = view.findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil { view.findViewById<Spinner>(R.id.spinnerName).adapter?.count == 2 }
        val spinner = view.findViewById<Spinner>(R.id.spinnerName)
        assertEquals("Fay", spinner.adapter.getItem(0))
        // Selections are sent straight to the listener; index 1 is Gus, whose empty history only
        // raises a toast.
        spinner.onItemSelectedListener!!.onItemSelected(spinner, view, 1, 1)
        waitUntil { ShadowToast.getTextOfLatestToast() == "No history found for this user." }
        spinner.onItemSelectedListener!!.onItemSelected(spinner, view, 0, 0)
        waitUntil { list.adapter?.itemCount == 2 }
        // The second row is the later point, 52.6 and 13.5, and its location icon opens that point
        // on the Track screen.
        val row = rows(list)[1]
        assertTrue(row.findViewById<TextView>(R.id.textViewDateTime).text.isNotEmpty())
        row.findViewById<ImageView>(R.id.imageViewLocation).performClick()
        waitUntil { main.supportFragmentManager.fragments.last().let { it is TrackFragment && it.isResumed } }
        val track = main.screen<TrackFragment>()
        assertEquals("52.6", track.historyLat)
        val me = Location(LocationManager.GPS_PROVIDER).apply { latitude = 52.0; longitude = 13.0 }
        // Distance runs from the member's position to the history point, not to the owner's live
        // position.
        waitUntil { track.requireView().findViewById<TextView>(R.id.textViewCity).text.toString() == distance(me, 52.6, 13.5) }
    }

    @Test
    fun notificationIntentOpensTrackAtTheSentPoint() {
        val user = register("Ivy")
        // A launch as the user is run and finished first, so the notification intent is handled by
        // a fresh MainActivity.
        launchAs(user).finish()
        val intent = Intent(app, MainActivity::class.java)
            .putExtra("notification", JSONObject(mapOf("message" to "Help", "lat" to "40.4", "lng" to "-3.7")).toString())
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // Waits for a TrackFragment that has taken the notification's point as its history point.
        waitUntil { main.supportFragmentManager.fragments.last().let { it is TrackFragment && it.historyLat != null } }
        val track = main.screen<TrackFragment>()
        assertEquals("-3.7", track.historyLong)
        // No tracked member is given, so the member card stays hidden.
        assertEquals(View.GONE, track.requireView().findViewById<CardView>(R.id.cardViewUser).visibility)
    }

    @Test
    fun trackerServiceSendsEachFixToTheServer() {
        val user = register("Jon")
        // prefs expects the token with the "Bearer " prefix that register's raw token lacks.
        prefs.setUserTokenServerSide("Bearer " + user.first)
        // Only create() is run, and the position below must already reach the service after it.
        Robolectric.buildService(TrackerService::class.java).create()
        fix(35.6, 139.7)
        val id = user.second.getInt("id")
        // Polled until the server has a location for the user, then read once more for its values.
        waitUntil { api("GET", "get_user_location/$id", token = user.first).first == 200 }
        val location = api("GET", "get_user_location/$id", token = user.first).second.getJSONObject("user_location")
        // A delta of 0.0 means the coordinates must come back exactly as sent.
        assertEquals(35.6, location.getDouble("lat"), 0.0)
        assertEquals(139.7, location.getDouble("long"), 0.0)
    }
}
