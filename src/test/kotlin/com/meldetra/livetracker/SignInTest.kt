/*
 * Drives the sign-in and registration screens through Robolectric, checking what lands in prefs
 * and on the server that api talks to. googleSignIn feeds a faked Google answer into Login and
 * returns the intent Login starts. registrationForm opens MainActivity with that intent and fills
 * in the registration form. Users come from register, which returns a raw token and the user's
 * JSON. prefs keeps the token with a "Bearer " prefix, so every api call strips that prefix first.
 */
package com.meldetra.livetracker

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.facebook.CallbackManager
import com.facebook.login.widget.LoginButton
import com.meldetra.livetracker.ui.mymember.MyMemberFragment
import com.meldetra.livetracker.ui.profile.RegisterProfileFragment
import com.meldetra.livetracker.ui.track.TrackFragment
import com.meldetra.livetracker.util.StringShifter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SignInTest : AppTest() {

    /** Signs in with Google as [email] on the Login screen; answers the MainActivity intent it opens. */
    private fun googleSignIn(email: String, photoUrl: String? = "http://127.0.0.1:9/ann.png"): Intent {
        // Set before buildActivity, so the flag is already stored when setup() creates Login.
        prefs.setFirstTime(false)
        val login = Robolectric.buildActivity(Login::class.java).setup().get()
        // The box is ticked before the Google image is clicked; the test relies on that click then
        // starting a sign-in activity for result.
        login.findViewById<CheckBox>(R.id.checkBox).isChecked = true
        login.findViewById<ImageView>(R.id.imageViewGoogle).performClick()
        val signIn = shadowOf(login).nextStartedActivityForResult
        // Answers that activity as if Google returned an account; a null photoUrl still puts the
        // key in the extras, only with a null value.
        shadowOf(login).receiveResult(signIn.intent, Activity.RESULT_OK,
            Intent().putExtra("email", email).putExtra("givenName", "Ann").putExtra("idToken", "google-token")
                .putExtra("photoUrl", photoUrl))
        // Login finishes only after it has handled the answer, so the test waits for that before
        // taking the activity it started.
        waitUntil { login.isFinishing }
        return shadowOf(login).nextStartedActivity
    }

    @Test
    fun googleSignInOfKnownUserStoresTokenAndOpensMembers() {
        // Only the user's JSON is kept; the token under test is the one the sign-in obtains.
        val (_, user) = register("Ann")
        val next = googleSignIn(user.getString("email"))
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        // Matched by prefix only, since the token's value comes from the server.
        assertTrue(prefs.userTokenServerSide.startsWith("Bearer "))
        assertEquals(user.getString("id"), prefs.userIdServerSide)

        prefs.setUserIdServerSide("") // MainActivity logs in again and stores the session it gets
        prefs.setUserTokenServerSide("")
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        // MainActivity's own login runs asynchronously, so the checks below wait until it has
        // stored a session.
        waitUntil { prefs.isRegistred }
        assertEquals(user.getString("id"), prefs.userIdServerSide)
        // A 200 on the user request shows the stored token is accepted by the server, not just
        // well-formed.
        assertEquals(200, api("GET", "user", token = prefs.userTokenServerSide.removePrefix("Bearer ")).first)
        waitUntil { main.supportFragmentManager.fragments.any { it is MyMemberFragment } }
    }

    @Test
    fun googleSignInOfUnknownUserRegistersWithFieldChecksAndDatePicker() {
        // The server has no account for this email, so Login must hand over to registration,
        // flagged by the userRegister extra.
        val next = googleSignIn("new@mail.example", photoUrl = null) // an account without a photo
        assertTrue(next.getBooleanExtra("userRegister", false))
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        waitUntil { main.supportFragmentManager.fragments.any { it is RegisterProfileFragment } }
        val form = main.screen<RegisterProfileFragment>().requireView()
        form.findViewById<EditText>(R.id.editTextTextAddress).setText("Main St 1")
        form.findViewById<EditText>(R.id.editTextPhone).setText("555-0100")
        // A lone space must fail the name check like an empty field; city stays empty and phone is
        // filled, so only name and city may show errors.
        form.findViewById<EditText>(R.id.editTextTextName).setText(" ")
        form.findViewById<TextView>(R.id.textViewSave).performClick()
        assertEquals("Please enter name", form.findViewById<EditText>(R.id.editTextTextName).error)
        assertEquals("Please enter city", form.findViewById<EditText>(R.id.editTextCity).error)
        assertEquals(null, form.findViewById<EditText>(R.id.editTextPhone).error)

        form.findViewById<EditText>(R.id.editTextDateOfBirth).performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePicker months are zero-based: 4 is May, and the field writes it unpadded as
        // "1990-5-17".
        picker.updateDate(1990, 4, 17)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { !picker.isShowing }
        assertEquals("1990-5-17", form.findViewById<EditText>(R.id.editTextDateOfBirth).text.toString())

        form.findViewById<EditText>(R.id.editTextTextName).setText("Ann")
        form.findViewById<EditText>(R.id.editTextCity).setText("Bonn")
        form.findViewById<TextView>(R.id.textViewSave).performClick()
        // A successful save replaces the form with a resumed TrackFragment; only then is the toast
        // checked.
        waitUntil { main.supportFragmentManager.fragments.any { it is TrackFragment && it.isResumed } }
        assertEquals("Registration Successful", ShadowToast.getTextOfLatestToast())
        val (status, me) = api("GET", "user", token = prefs.userTokenServerSide.removePrefix("Bearer "))
        assertEquals(200, status)
        assertEquals("new@mail.example", me.getString("email"))
        // The server keeps the date in the same unpadded form the field showed.
        assertEquals("1990-5-17", me.getString("date_of_birth"))
        assertEquals(me.getString("id"), prefs.userIdServerSide)
    }

    /** Opens the registration form of an unknown Google account, filled in; answers the activity and the form. */
    private fun registrationForm(email: String): Pair<MainActivity, View> {
        val main = Robolectric.buildActivity(MainActivity::class.java, googleSignIn(email)).setup().get()
        waitUntil { main.supportFragmentManager.fragments.any { it is RegisterProfileFragment } }
        val form = main.screen<RegisterProfileFragment>().requireView()
        // Name, address, phone and city are filled but date of birth is left empty; the tests
        // below save without it.
        mapOf(R.id.editTextTextName to "Kai", R.id.editTextTextAddress to "Main St 2", R.id.editTextPhone to "555-0101",
            R.id.editTextCity to "Bonn").forEach { (id, text) -> form.findViewById<EditText>(id).setText(text) }
        return main to form
    }

    @Test
    fun rejectedRegistrationIsToastedAndLeavingBeforeTheAnswerIsHarmless() {
        // Creates kai's account first with some other password, so the app's registration of the
        // same email is refused.
        api("POST", "registration", mapOf("name" to "Kai", "email" to "kai@mail.example", "password" to "elsewhere"))
        val (main, form) = registrationForm("kai@mail.example")
        form.findViewById<TextView>(R.id.textViewSave).performClick()
        // The refusal shows as a toast and leaves the form on screen for another try.
        waitUntil { ShadowToast.getTextOfLatestToast() == "Registration failed, please try again." }
        assertTrue(main.screen<androidx.fragment.app.Fragment>() is RegisterProfileFragment)

        val (other, second) = registrationForm("lia@mail.example")
        second.findViewById<TextView>(R.id.textViewSave).performClick()
        // The test logs in with the password it expects the app to have registered,
        // StringShifter().shiftChars of the email with 7.
        val login = mapOf("email" to "lia@mail.example", "password" to StringShifter().shiftChars("lia@mail.example", 7))
        // Up to 501 tries 20 ms apart, about 10 s; a 200 means the server has created the account,
        // so the app's answer is on its way while the form still shows.
        for (i in 0..500) if (api("POST", "login", login).first == 200) break else Thread.sleep(20) // answer not yet handled
        // Running the switch at once removes the form before that answer is handled.
        other.switchFragment(TrackFragment())
        other.supportFragmentManager.executePendingTransactions()
        // The late answer must still store the user id after its screen is gone.
        waitUntil { !prefs.userIdServerSide.isNullOrEmpty() }
    }

    @Test
    fun facebookLoginLogsInThroughTheServer() {
        val (_, user) = register("Bea")
        val login = Robolectric.buildActivity(Login::class.java).setup().get()
        // The click starts the login activity for result with the request code that
        // CallbackManager passes to the registered callback.
        login.findViewById<LoginButton>(R.id.login_button).performClick()
        val request = shadowOf(login).nextStartedActivityForResult
        assertEquals(CallbackManager.LOGIN_REQUEST_CODE, request.requestCode)
        // The extras carry the profile; only the email ties it to Bea's server account, so the
        // checks below expect the id the server gave her at registration.
        shadowOf(login).receiveResult(request.intent, Activity.RESULT_OK, Intent()
            .putExtra("id", "fb-1").putExtra("name", "Bea").putExtra("email", user.getString("email")))
        waitUntil { login.isFinishing }
        assertEquals(user.getString("id"), prefs.userIdServerSide)
        assertTrue(prefs.userTokenServerSide.startsWith("Bearer "))
        assertEquals("Bea", prefs.userName)
    }

    @Test
    fun returningRegisteredUserLandsOnTrack() {
        // A registered user starts on TrackFragment and no other activity, such as Login, is
        // started.
        val main = launchAs(register("Cid"))
        assertTrue(main.screen<androidx.fragment.app.Fragment>() is TrackFragment)
        assertEquals(null, shadowOf(main).nextStartedActivity)
    }

    @Test
    fun termsLinkOpensTheConditionsPage() {
        val login = Robolectric.buildActivity(Login::class.java).setup().get()
        // textView9 is the terms link; its view intent is checked only by the path ending
        // "/conditions".
        login.findViewById<TextView>(R.id.textView9).performClick()
        val page = shadowOf(login).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertTrue(page.data.toString().endsWith("/conditions"))
    }
}
