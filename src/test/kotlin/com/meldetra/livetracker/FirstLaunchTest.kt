/*
 * Checks the launch path before sign-in. A fresh MainActivity opens Welcome, whose button stores
 * the first launch as seen and reopens MainActivity, which then opens Login. No location
 * permission is asked for and no service starts along the way. A second test shows that the
 * sign-in image starts sign-in only after the terms box is ticked.
 */
package com.meldetra.livetracker

import android.content.Intent
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FirstLaunchTest : AppTest() {

    @Test
    fun firstLaunchShowsWelcomeWhoseButtonLeadsOnToLogin() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val welcome = shadowOf(main).nextStartedActivity
        assertEquals(Welcome::class.java.name, welcome.component!!.className)
        assertEquals(null, shadowOf(main).lastRequestedPermission) // nor tracking before sign-in
        assertEquals(null, shadowOf(app).nextStartedService)

        val screen = Robolectric.buildActivity(Welcome::class.java, welcome).setup().get()
        screen.findViewById<Button>(R.id.buttonStart).performClick()
        val next = shadowOf(screen).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)

        // Built from the intent Welcome started, so it reads the first-launch flag that Welcome
        // just stored.
        val again = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        assertEquals(Login::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
        assertEquals(null, shadowOf(app).nextStartedService)
    }

    @Test
    fun termsMustBeTickedBeforeGoogleSignIn() {
        val login = Robolectric.buildActivity(Login::class.java).setup().get()
        login.findViewById<ImageView>(R.id.imageViewGoogle).performClick()
        assertEquals("Please agree Term and Condition first.", ShadowToast.getTextOfLatestToast())
        // While the box is unticked, the click only shows a toast and starts nothing.
        assertEquals(null, shadowOf(login).nextStartedActivity)

        login.findViewById<CheckBox>(R.id.checkBox).isChecked = true
        login.findViewById<ImageView>(R.id.imageViewGoogle).performClick()
        // Sign-in is started for a result, so it is read from the result queue rather than from
        // nextStartedActivity.
        val signIn = shadowOf(login).nextStartedActivityForResult
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", signIn.intent.action)
    }
}
