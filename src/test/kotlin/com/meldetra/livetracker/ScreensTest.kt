/*
 * Exercises MainActivity's screens and menus for a registered user launched through AppTest, along
 * with the location permission, GPS and connectivity checks. Steps that depend on the network run
 * the main looper until the expected text or fragment shows; the others assert right after a
 * click. Results are read through Robolectric shadows: started activities and services, toasts,
 * dialogs and the last requested permission.
 */
package com.meldetra.livetracker

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.provider.Settings
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.meldetra.livetracker.tracker.TrackerService
import com.meldetra.livetracker.ui.profile.ProfileFragment
import com.meldetra.livetracker.ui.track.TrackFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ScreensTest : AppTest() {

    @Test
    fun profileIsFilledFromTheServerAndSavedBack() {
        val user = register("Ann")
        val main = launchAs(user)
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_profile
        waitUntil { main.supportFragmentManager.fragments.last().let { it is ProfileFragment && it.isResumed } }
        val view = main.screen<ProfileFragment>().requireView()
        val city = view.findViewById<EditText>(R.id.editTextCity)
        // The profile reply arrives later, so the test waits for the city that AppTest registered
        // instead of reading the field at once.
        waitUntil { city.text.toString() == "Bonn" }
        assertEquals("Ann", view.findViewById<EditText>(R.id.editTextTextName).text.toString())

        city.setText("")
        view.findViewById<TextView>(R.id.textViewSave).performClick()
        // A blank required field gets its message as the EditText error, and no request is sent.
        assertEquals("Please enter city", city.error)
        city.setText("Köln")
        view.findViewById<TextView>(R.id.textViewSave).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Profile updated" }
        // The saved value is read back from the server with the user's own token, so the non-ASCII
        // city checks the form encoding from end to end.
        assertEquals("Köln", api("GET", "user", token = user.first).second.getString("city"))

        view.findViewById<ImageView>(R.id.imageViewBack2).performClick()
        waitUntil { main.supportFragmentManager.fragments.last().let { it is TrackFragment && it.isResumed } }
        // Back must switch the bottom bar's selection as well, not just the fragment.
        assertEquals(R.id.navigation_track, main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId)
    }

    @Test
    fun moreMenuOpensPagesSharesAndLogsOut() {
        val main = launchAs(register("Bob"))
        val menu = main.findViewById<LinearLayout>(R.id.linearLayoutMenu)
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_more
        // Choosing More shows the menu panel instead of a fragment; opening a page from the panel
        // hides it again.
        assertEquals(View.VISIBLE, menu.visibility)

        main.findViewById<TextView>(R.id.textViewPrivacyPolicy).performClick()
        waitUntil { main.supportFragmentManager.fragments.last().let { it is WebFragment && it.isResumed } }
        val web = main.screen<WebFragment>().requireView().findViewById<WebView>(R.id.webView)
        // Only the end of the path is checked, because the base address is set on each run from
        // the server's free port.
        assertTrue(shadowOf(web).lastLoadedUrl.endsWith("/policy"))
        assertEquals(View.GONE, menu.visibility)

        main.findViewById<TextView>(R.id.textViewDonation).performClick()
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).nextStartedActivity.action)

        main.findViewById<TextView>(R.id.textViewLogout).performClick()
        assertEquals(Login::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        // Besides opening Login, logout must sign the account out, set the stored token to empty
        // text and clear the registered flag.
        assertEquals(null, GoogleSignIn.getLastSignedInAccount(app))
        assertEquals("", prefs.userTokenServerSide)
        assertEquals(false, prefs.isRegistred)
    }

    @Test
    fun menuBarHidesAndShows() {
        val main = launchAs(register("Cat"))
        val bar = main.findViewById<BottomNavigationView>(R.id.nav_view)
        // The same image toggles the bottom bar: the first tap hides it and the second shows it.
        main.findViewById<ImageView>(R.id.imageViewHideShow).performClick()
        assertEquals(View.GONE, bar.visibility)
        main.findViewById<ImageView>(R.id.imageViewHideShow).performClick()
        assertEquals(View.VISIBLE, bar.visibility)
    }

    @Test
    fun backAsksBeforeExiting() {
        val main = launchAs(register("Dan"))
        main.onBackPressed()
        val dialog = ShadowAlertDialog.getLatestDialog() as android.app.AlertDialog
        // The negative button keeps the activity open. The positive one finishes it, which can
        // happen only after the looper runs, so the test waits.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertEquals(false, main.isFinishing)
        main.onBackPressed()
        (ShadowAlertDialog.getLatestDialog() as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { main.isFinishing }
    }

    @Test
    fun locationPermissionStartsTheTrackerOrIsToastedWhenDenied() {
        // Denied before launch, so MainActivity asks for the permission instead of starting the
        // tracker straight away.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val user = register("Eve")
        val main = launchAs(user)
        val ask = shadowOf(main).lastRequestedPermission
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, ask.requestedPermissions[0])
        assertEquals(null, shadowOf(app).nextStartedService)

        // The results are delivered by hand with the request's own code: a denial only shows a
        // toast, and a grant starts TrackerService.
        main.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Please grant permission required to run this app", ShadowToast.getTextOfLatestToast())
        main.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(TrackerService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun gpsOffOpensLocationSettingsAndCloses() {
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        // With GPS off, launching shows a toast, opens the location settings and finishes, and no
        // user is needed.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("Please enable location services", ShadowToast.getTextOfLatestToast())
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).nextStartedActivity.action)
        assertTrue(main.isFinishing)
    }

    @Test
    fun internetCheckAnswersThatTheServerIsReached() {
        var answer: Boolean? = null
        InternetCheck { answer = it }
        // The check answers on the main looper, so the looper has to run; the answer is true
        // because the API server listens on the base address's port.
        waitUntil { answer != null }
        assertEquals(true, answer)
    }
}
