/*
 * Collects profile details for a user whose token, email, photo and name were already stored in
 * PrefManager, and registers them with the server. onViewCreated loads those stored values into
 * fields, pre-fills the name and avatar, hides the host activity's bottom navigation and wires the
 * save and date-of-birth listeners. Saving validates four text fields and, only if all are filled,
 * calls updateUser, which posts a form through the MySingleton queue; getParams reads the current
 * field text when Volley builds the body. A successful reply stores the server token and user id,
 * restores the navigation and switches to TrackFragment, while onDateSet writes the picked date
 * into the date-of-birth field.
 */
package com.meldetra.livetracker.ui.profile

import android.app.DatePickerDialog
import android.app.ProgressDialog
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.meldetra.livetracker.MainActivity
import com.meldetra.livetracker.R
import com.meldetra.livetracker.ui.track.TrackFragment
import com.meldetra.livetracker.util.Constants
import com.meldetra.livetracker.util.MySingleton
import com.meldetra.livetracker.util.PrefManager
import com.meldetra.livetracker.util.StringShifter
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.util.Calendar

import org.json.JSONException
import org.json.JSONObject

class RegisterProfileFragment : Fragment(), DatePickerDialog.OnDateSetListener {
    /**
     * Copied from PrefManager in onViewCreated and read again by getParams, so they hold the
     * stored values by the time updateUser runs.
     */
    var idToken: String? = ""
    var name: String? = ""
    var idEmail: String? = ""
    var idUrl: String? = ""
    private var mGoogleSignInClient: GoogleSignInClient? = null
    private var prefManager: PrefManager? = null
    /**
     * Created in onViewCreated, shown when a request starts and dismissed first in both Volley
     * callbacks.
     */
    private var progressDialog: ProgressDialog? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_update_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        progressDialog = ProgressDialog(context)
        progressDialog!!.setMessage("Please Wait ..")
        val textView: TextView = view.findViewById<TextView>(R.id.textViewSave)
        // The cast and the !! assume the host is MainActivity; the bottom navigation and toggle
        // image stay hidden until a successful registration makes them visible again.
        val mainAct = activity as MainActivity?
        val navView = mainAct!!.findViewById<BottomNavigationView>(R.id.nav_view)
        val imageViewHideShow = mainAct.findViewById<ImageView>(R.id.imageViewHideShow)
        navView.visibility = View.GONE
        imageViewHideShow.visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.imageViewBack2).visibility = View.GONE
        prefManager = PrefManager(context)
        idToken = prefManager!!.userToken
        idEmail = prefManager!!.userEmail
        idUrl = prefManager!!.userPhoto
        name = prefManager!!.userName
        requireView().findViewById<EditText>(R.id.editTextTextName).setText(name)
        // While the stored photo URL loads, or if it fails, the avtar drawable is shown instead.
        Picasso.get()
            .load(idUrl)
            .placeholder(R.drawable.avtar)
            .error(R.drawable.avtar)
            .into(requireView().findViewById<CircleImageView>(R.id.imageView6))
        textView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Every field is checked without stopping at the first failure, so all empty
                // fields get their error at once; whitespace-only input counts as empty. Date of
                // birth is not checked here.
                var error = false
                var msgErrorName = ""
                if (requireView().findViewById<EditText>(R.id.editTextTextName).text.toString()
                        .trim().equals("")
                ) {
                    msgErrorName = "Please enter name"
                    requireView().findViewById<EditText>(R.id.editTextTextName)
                        .setError(msgErrorName)
                    error = true
                }
                var msgErrorAddress = ""
                if (requireView().findViewById<EditText>(R.id.editTextTextAddress).text.toString()
                        .trim().equals("")
                ) {
                    msgErrorAddress = "Please enter address"
                    requireView().findViewById<EditText>(R.id.editTextTextAddress)
                        .setError(msgErrorAddress)
                    error = true
                }
                var msgErrorContactNo = ""
                if (requireView().findViewById<EditText>(R.id.editTextPhone).text.toString().trim()
                        .equals("")
                ) {
                    msgErrorContactNo = "Please enter contact number"
                    requireView().findViewById<EditText>(R.id.editTextPhone)
                        .setError(msgErrorContactNo)
                    error = true
                }
                var msgErrorCity = ""
                if (requireView().findViewById<EditText>(R.id.editTextCity).text.toString().trim()
                        .equals("")
                ) {
                    msgErrorCity = "Please enter city"
                    requireView().findViewById<EditText>(R.id.editTextCity).setError(msgErrorCity)
                    error = true
                }
                // Reached with no request sent unless all four fields are non-blank.
                if (!error) {
                    updateUser()
                }
            }
        })
        requireView().findViewById<EditText>(R.id.editTextDateOfBirth)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // The picker opens on today's date, and maxDate below keeps later dates from
                    // being chosen; if the fragment has no context, no dialog is created or shown.
                    val calendar = Calendar.getInstance()
                    val day = calendar.get(Calendar.DAY_OF_MONTH)
                    val month = calendar.get(Calendar.MONTH)
                    val year = calendar.get(Calendar.YEAR)
                    val datePickerDialog = context?.let {
                        DatePickerDialog(
                            it, this@RegisterProfileFragment, year, month, day
                        )
                    }
                    datePickerDialog?.datePicker?.maxDate = System.currentTimeMillis()
                    datePickerDialog?.show()
                }
            })
    }

    private fun updateUser() {
        // Shown before queuing so the user sees progress until one of the listeners dismisses it.
        progressDialog!!.show()
        println("registration called");
        val stringRequest: StringRequest =
            object : StringRequest(
                Method.POST,
                Constants.REGISTER_URL,
                Response.Listener { response ->
                    progressDialog!!.dismiss()
                    val obj = JSONObject(response)
                    // The server token is stored with the Bearer prefix already attached, and the
                    // user id comes from the nested object parsed out of the string field named 0.
                    prefManager?.setUserTokenServerSide("Bearer " + obj.getString("token"))
                    // the "0" field holds the user object as a JSON string
                    val ob2 = JSONObject(obj.getString("0"))
                    prefManager?.setUserIdServerSide(ob2.getString("id"))
                    // The preferences are written before this check, so the registration is still
                    // recorded when the fragment's view is gone by the time the reply arrives;
                    // only the UI steps are skipped.
                    if (view == null) return@Listener
                    Toast.makeText(context, "Registration Successful", Toast.LENGTH_LONG).show()
                    val mainAct = activity as MainActivity?
                    val navView = mainAct!!.findViewById<BottomNavigationView>(R.id.nav_view)
                    val imageViewHideShow = mainAct.findViewById<ImageView>(R.id.imageViewHideShow)
                    navView.visibility = View.VISIBLE
                    imageViewHideShow.visibility = View.VISIBLE
                    requireView().findViewById<ImageView>(R.id.imageViewBack2)
                        .visibility = View.GONE
                    (activity as MainActivity).switchFragment(TrackFragment())

                }, Response.ErrorListener { error ->
                    progressDialog!!.dismiss()
                    Log.d("derror", error.toString())
                    println("derror" + error.localizedMessage)
                    // The raw response body is printed only when the server answered; failures
                    // without a response give just the error text.
                    if (error.networkResponse != null) {
                        println(error.networkResponse.data.toString(Charset.forName("utf-8")));
                    }
                    // Skips the toast when the fragment is no longer attached to a context.
                    if (context != null)
                        Toast.makeText(context, "Registration failed, please try again.", Toast.LENGTH_LONG).show()
                }) {
                override fun getParams(): Map<String, String> {
                    val params: MutableMap<String, String> = HashMap()
                    println("accdet :" + idEmail);
                    // auth_id is capped at 50 characters: an 80-character token sends its first
                    // 50, a 30-character one is sent whole. A null token would be sent as the text
                    // null, since toString on a null String? returns that.
                    if (idToken.toString().length > 50) {
                        params["auth_id"] = idToken.toString().substring(0, 50)
                    } else {
                        params["auth_id"] = idToken.toString()
                    }
                    params["fcm_id"] = prefManager!!.fcmid
                    params["name"] =
                        requireView().findViewById<EditText>(R.id.editTextTextName).text.toString()
                    // The password is not typed by the user; it is produced by
                    // StringShifter.shiftChars from the stored email with 7 as the second
                    // argument, so the same email always yields the same value.
                    params["password"] =
                        StringShifter().shiftChars(
                            idEmail.toString(), 7
                        )
                    params["city"] =
                        requireView().findViewById<EditText>(R.id.editTextCity).text.toString()
                    params["address"] =
                        requireView().findViewById<EditText>(R.id.editTextTextAddress).text.toString()
                    // Sent as whatever the field holds, which is empty if no date was picked,
                    // because validation does not check it.
                    params["date_of_birth"] =
                        requireView().findViewById<EditText>(R.id.editTextDateOfBirth).text.toString()
                    params["contact_no"] =
                        requireView().findViewById<EditText>(R.id.editTextPhone).text.toString()
                    params["email"] = idEmail.toString()
                    params["image"] = idUrl.toString()
                    return params
                }
            }
        // The !! requires the fragment to still be attached when updateUser runs.
        MySingleton.getInstance(context!!).addToRequestQueue(stringRequest)
    }

    /**
     * Reads the server's error body as JSON and toasts the message of the first entry in its
     * errors array; a body not in that shape raises JSONException, which is caught, so nothing is
     * shown.
     */
    fun parseVolleyError(error: VolleyError) {
        try {
            val responseBody = String(
                error.networkResponse.data,
                Charset.forName("utf-8")
            );
            val data = JSONObject(responseBody);
            val errors = data.getJSONArray("errors");
            val jsonMessage = errors.getJSONObject(0);
            val message = jsonMessage.getString("message")
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
        } catch (e: JSONException) {

        } catch (e: UnsupportedEncodingException) {

        }
    }

    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        // DatePicker months start at 0, so one is added before formatting.
        populateSetDate(year, month + 1, dayOfMonth)
    }

    private fun populateSetDate(year: Int, month: Int, day: Int) {
        // Parts are not zero-padded: 5 March 2001 arrives here as month 3 and is written as
        // 2001-3-5.
        requireView().findViewById<EditText>(R.id.editTextDateOfBirth).setText("$year-$month-$day")
    }

}
