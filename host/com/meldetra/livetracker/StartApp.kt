package com.meldetra.livetracker

import android.content.Context
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.squareup.picasso.PicassoProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The app's host here: starts the launcher activity as Android does, on a device with GPS on,
 * follows each screen that it opens in the app, and prints what each screen shows and what it
 * opens outside the app.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        Robolectric.setupContentProvider(PicassoProvider::class.java) // as Picasso's manifest asks
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        while (intent?.component?.packageName == app.packageName) {
            val activity = Robolectric.buildActivity(Class.forName(intent!!.component!!.className) as Class<android.app.Activity>, intent).setup().get()
            repeat(20) { // a second for the network's answers
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(50)
            }
            println("== " + activity.javaClass.simpleName + (if (activity.isFinishing) " (finished)" else ""))
            print(activity.window.decorView)
            ShadowToast.getTextOfLatestToast()?.let { println("toast: $it") }
            val started = generateSequence { shadowOf(activity).nextStartedActivity }.toList().reversed()
            started.filter { it.component?.packageName != app.packageName }.forEach { println("== opens outside the app: $it") }
            intent = started.lastOrNull { it.component?.packageName == app.packageName }
        }
    }

    private fun print(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) println("  " + view.javaClass.simpleName + ": " + view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i))
    }
}
