/*
 * Fills the profile form with a GET when the view is created, copying each JSON value into the
 * EditText mapped to it in fields. Save POSTs the same five fields back once the four required
 * ones are not blank. Both calls go through send, which adds the stored Authorization value and
 * hands a reply to its callback only while the fragment still has a view. The back image changes
 * the bottom bar's selection instead of popping a back stack.
 */
package com.meldetra.livetracker.ui.profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.meldetra.livetracker.R
import com.meldetra.livetracker.util.Constants
import com.meldetra.livetracker.util.MySingleton
import com.meldetra.livetracker.util.PrefManager
import org.json.JSONObject

/** The signed-in user's profile: filled from the server, saved back to it. */
class ProfileFragment : Fragment() {
    private lateinit var prefManager: PrefManager

    // Each field with the server's name for it
    private val fields = linkedMapOf(
        R.id.editTextTextName to "name",
        R.id.editTextTextAddress to "address",
        R.id.editTextPhone to "contact_no",
        R.id.editTextCity to "city",
        R.id.editTextDateOfBirth to "date_of_birth"
    )

    // The fields that registration requires, with its messages
    private val required = mapOf(
        R.id.editTextTextName to "Please enter name",
        R.id.editTextTextAddress to "Please enter address",
        R.id.editTextPhone to "Please enter contact number",
        R.id.editTextCity to "Please enter city"
    )

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_update_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must be set before send runs, because its header override reads this field.
        prefManager = PrefManager(requireContext())
        // optString turns a missing key into empty text, so a profile without date_of_birth leaves
        // that field blank.
        send(Request.Method.GET, Constants.GET_PROFILE_URL, null) { user ->
            for ((id, key) in fields) view.findViewById<EditText>(id).setText(user.optString(key))
        }
        // Back goes to the Track screen, as choosing Track on the bottom bar does
        view.findViewById<View>(R.id.imageViewBack2).setOnClickListener {
            requireActivity().findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_track
        }
        view.findViewById<TextView>(R.id.textViewSave).setOnClickListener {
            // Every required field is checked, not just the first empty one, so all their errors
            // show at once.
            var error = false
            for ((id, message) in required) {
                val field = view.findViewById<EditText>(id)
                // Text made only of spaces counts as empty, but the untrimmed text is what gets
                // sent.
                if (field.text.toString().trim() == "") {
                    field.error = message
                    error = true
                }
            }
            if (!error) {
                val params = HashMap<String, String>()
                // The optional date of birth is sent too, even when it is empty.
                for ((id, key) in fields) params[key] = view.findViewById<EditText>(id).text.toString()
                send(Request.Method.POST, Constants.UPDATE_USER_URL, params) {
                    Toast.makeText(context, "Profile updated", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private fun send(method: Int, url: String, params: MutableMap<String, String>?, onUser: (JSONObject) -> Unit) {
        // A reply that comes after the view is destroyed is dropped, so the callback never touches
        // a view that no longer exists.
        val request = object : StringRequest(method, url,
            Response.Listener { response -> if (view != null) onUser(JSONObject(response)) },
            Response.ErrorListener { error -> println("Fail :" + error.networkResponse?.statusCode) }) {
            override fun getHeaders(): MutableMap<String, String> =
                hashMapOf("Authorization" to prefManager.userTokenServerSide)

            // For the GET this is null, so Volley builds no form body.
            override fun getParams(): MutableMap<String, String>? = params
        }
        MySingleton.getInstance(requireContext()).addToRequestQueue(request)
    }
}
