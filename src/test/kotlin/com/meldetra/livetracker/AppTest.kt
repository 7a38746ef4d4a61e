package com.meldetra.livetracker

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import apiserver.ApiServer
import com.android.volley.RequestQueue
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.meldetra.livetracker.util.MySingleton
import com.meldetra.livetracker.util.PrefManager
import com.meldetra.livetracker.util.StringShifter
import com.squareup.picasso.PicassoProvider
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO

/** Tests run with GPS on and location granted, against one stand-in API server on a free port. */
abstract class AppTest {
    companion object {
        val images: File = File(System.getProperty("java.io.tmpdir"), "livetracker-images").apply { mkdirs() }
        val server: ApiServer by lazy {
            ApiServer(0, images).also {
                System.setProperty("livetracker.base_url", "http://127.0.0.1:${it.port()}/public/api/")
            }
        }
        private var users = 0
        /** Requests on the app's Volley queue not yet answered, counted from the first test on. */
        private val pending = AtomicInteger()
        private val counting by lazy {
            MySingleton.getInstance(RuntimeEnvironment.getApplication()).requestQueue.addRequestEventListener { _, event ->
                if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) pending.incrementAndGet()
                if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) pending.decrementAndGet()
            }
        }
    }

    val app: Application get() = RuntimeEnvironment.getApplication()
    val prefs get() = PrefManager(app)

    @Before
    fun startEnvironment() {
        server.port()
        counting
        val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        Robolectric.setupContentProvider(PicassoProvider::class.java) // as Picasso's manifest asks
    }

    /** Runs the main looper until [done] holds: Volley answers from its own threads. */
    fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    /** Runs the main looper until every request the app queued has been answered. */
    fun waitForAnswers() = waitUntil { pending.get() == 0 }

    /** Calls the API server directly, as another device would; answers the status and the reply. */
    fun api(method: String, path: String, form: Map<String, Any> = mapOf(), token: String? = null): Pair<Int, JSONObject> {
        val connection = URL(System.getProperty("livetracker.base_url") + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        if (method == "POST") {
            connection.doOutput = true
            connection.outputStream.write(form.entries.joinToString("&") {
                it.key + "=" + URLEncoder.encode(it.value.toString(), "UTF-8")
            }.toByteArray())
        }
        val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
        return connection.responseCode to JSONObject(stream.bufferedReader().readText())
    }

    /** Writes a 2x2 image, smaller than the 48x48 placeholder, for the server to serve: its name. */
    fun photo(name: String): String {
        ImageIO.write(BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", File(images, name))
        return name
    }

    /** Registers a new user with a unique e-mail and the password the app derives from it: its token and user. */
    fun register(name: String, image: String = ""): Pair<String, JSONObject> {
        val email = "${name.lowercase()}${++users}@mail.example"
        val (_, reply) = api("POST", "registration", mapOf("name" to name, "email" to email, "image" to image,
            "contact_no" to "555-0$users", "city" to "Bonn", "address" to "Main St ${users}",
            "password" to StringShifter().shiftChars(email, 7)))
        return reply.getString("token") to reply.getJSONObject("0")
    }

    /** Signs the stand-in Google account in with this e-mail, as a sign-in result would. */
    fun googleAccount(email: String) {
        GoogleSignIn.getClient(app, GoogleSignInOptions.DEFAULT_SIGN_IN)
        GoogleSignIn.getSignedInAccountFromIntent(Intent().putExtra("email", email).putExtra("givenName", "Test"))
    }

    /** Starts MainActivity for a registered, signed-in user, as a returning launch does. */
    fun launchAs(user: Pair<String, JSONObject>): MainActivity {
        prefs.setFirstTime(false)
        prefs.setisRegistred(true)
        prefs.setUserTokenServerSide("Bearer " + user.first)
        prefs.setUserIdServerSide(user.second.getString("id"))
        googleAccount(user.second.getString("email"))
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Links [member] to [owner] as entering the owner's track code does. */
    fun link(member: Pair<String, JSONObject>, owner: Pair<String, JSONObject>) {
        val pin = api("GET", "invite_member/" + owner.second.getInt("id"), token = owner.first).second
            .getJSONObject("details").getString("pin")
        api("POST", "check_code/" + member.second.getInt("id"), mapOf("pin" to pin), member.first)
    }

    inline fun <reified T> MainActivity.screen(): T =
        supportFragmentManager.fragments.filterIsInstance<T>().last()

    /** Lays the list out and answers its rows. */
    fun rows(list: RecyclerView): List<View> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    fun ViewGroup.texts(): List<String> = (0 until childCount).flatMap {
        when (val child = getChildAt(it)) {
            is ViewGroup -> child.texts()
            is android.widget.TextView -> listOf(child.text.toString())
            else -> listOf()
        }
    }
}
