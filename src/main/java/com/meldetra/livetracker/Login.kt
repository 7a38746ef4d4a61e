/*
 * Signs the user in through Facebook or Google, then registers the session with the app's own
 * server. Either provider's callback copies the profile into PrefManager and then calls
 * doActualLogin. doActualLogin posts the email, a shifted form of the email as the password, and
 * the stored FCM id through the shared Volley queue. A successful reply stores a bearer token and
 * the server user id, then opens MainActivity; a 401 opens MainActivity flagged for registration.
 */
package com.meldetra.livetracker

import android.app.ProgressDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.meldetra.livetracker.util.StringShifter
import com.meldetra.livetracker.util.Constants
import com.meldetra.livetracker.util.MySingleton
import com.meldetra.livetracker.util.PrefManager
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task

import java.nio.charset.Charset
import java.util.Arrays

import org.json.JSONObject

/**
 * Acts as its own click listener for the Google image, while the privacy text uses a separate
 * anonymous listener.
 */
class Login : AppCompatActivity(), View.OnClickListener {

    var loginButton: LoginButton? = null
    /**
     * Receives Facebook results only because onActivityResult forwards every activity result to
     * it.
     */
    var callbackManager: CallbackManager? = null
    private lateinit var mGoogleSignInClient: GoogleSignInClient

    /**
     * Assigned in onCreate after the Facebook callback is registered; that callback only fires
     * once a login result arrives, and by then the field is set.
     */
    private var prefManager: PrefManager? = null

    /**
     * Shared by both sign-in paths and by doActualLogin, which shows it again even when signIn
     * already has.
     */
    private var progressDialog: ProgressDialog? = null

    /**
     * Request code that lets onActivityResult tell the Google sign-in result apart from other
     * results.
     */
    private val RC_SIGN_IN = 9001
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        setContentView(R.layout.activity_login)


        progressDialog = ProgressDialog(this)
        progressDialog!!.setMessage("Please Wait ..")

        loginButton = findViewById<LoginButton>(R.id.login_button)
        // Asks Facebook for the email permission so the Graph request below can return an email
        // field.
        loginButton!!.setReadPermissions(Arrays.asList("email", "public_profile"))
        callbackManager = CallbackManager.Factory.create()
        loginButton!!.registerCallback(
            callbackManager,
            object : FacebookCallback<LoginResult?> {

                override fun onSuccess(loginResult: LoginResult?) {

                    // The Graph "me" request runs asynchronously, and its callback receives a JSON
                    // object holding the fields named in the parameters bundle below.
                    val request: GraphRequest = GraphRequest.newMeRequest(

                        loginResult!!.accessToken
                    ) { `object`, response ->


                        val email: String = `object`.getString("email")
                        // getString throws a JSONException when a field is missing from the
                        // response, so all three fields must come back.
                        val id: String = `object`.getString("id")
                        val name: String = `object`.getString("name")
                        // On this path the Facebook user id is stored as the user token.
                        prefManager!!.setUserToken(id)

                        prefManager!!.setUserName(name)
                        prefManager!!.setUserEmail(email)
                        prefManager!!.setUserPhoto(
                            "https://graph.facebook.com/" + id + "/picture?type=normal"
                        )
                        // The email shifted by 7 is what the server receives as the password
                        // parameter.
                        val encryptme: String = StringShifter().shiftChars(
                            email, 7
                        )

                        val imagepath= Uri.parse("https://graph.facebook.com/" + id + "/picture?type=normal")
                        // Read from preferences at login time, so whatever value was saved earlier
                        // is sent as fcm_id.
                        var fcmid : String = prefManager!!.getFCMID()

                        doActualLogin(email,encryptme,name,imagepath, fcmid)

                    }
                    val parameters: Bundle = Bundle()
                    // Limits the Graph response to the three fields the callback reads.
                    parameters.putString("fields", "id,name,email")
                    request.setParameters(parameters)
                    request.executeAsync()


                }

                override fun onCancel() {
                    println("on cancel called")
                }

                // Facebook failures are only printed; the progress dialog has not been shown on
                // this path, so there is nothing to dismiss.
                override fun onError(exception: FacebookException) {
                    println("on error called")
                    println("fberror " + exception.localizedMessage)
                }

            }
        )

        prefManager = PrefManager(applicationContext)
        var s = "user@mail.example"

        println(StringShifter().shiftChars(s, 7))


        // Gmail Login



        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        val gso = GoogleSignInOptions.Builder(
            GoogleSignInOptions.DEFAULT_SIGN_IN
        )
            .requestIdToken(getString(R.string.web_client_id))
            .requestEmail()
            .build()

        // Build a GoogleSignInClient with the options specified by gso.
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso)

        // Check for existing Google Sign In account, if the user is already signed in  the GoogleSignInAccount will be non-null.
        val account = GoogleSignIn.getLastSignedInAccount(this)

        // The Google image routes to this activity's onClick, which makes sign-in wait on the
        // terms checkbox.
        val signInButton = findViewById<ImageView>(R.id.imageViewGoogle)
        signInButton.setOnClickListener(this)


        val click_action_privacy_policy=findViewById<TextView>(R.id.textView9)
        click_action_privacy_policy.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Opens the conditions page through an ACTION_VIEW intent rather than inside this
                // app.
                val intent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("http://server.example/public/conditions")
                )
               startActivity(intent)
            }
        })







        // Gmail Login Ends


    }

    override fun onClick(v: View?) {


        val i = v?.id
        // Only the Google image is handled, and any other id does nothing.
        if (i == R.id.imageViewGoogle) {

            // The terms checkbox must be ticked at click time; otherwise a toast is shown and
            // sign-in does not start.
            if (findViewById<CheckBox>(R.id.checkBox).isChecked){
                signIn()

            }
            else{

                Toast.makeText(this.applicationContext,"Please agree Term and Condition first.", Toast.LENGTH_LONG)
                    .show()
            }

        }
    }

    private fun signIn() {
        // Shown before the Google picker launches and dismissed in handleSignInResult on both
        // success and failure.
        progressDialog!!.show()
        val signInIntent = mGoogleSignInClient.signInIntent
        startActivityForResult(signInIntent, RC_SIGN_IN)
    }



    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Every result goes to the Facebook CallbackManager first, because the Facebook
        // LoginButton depends on the activity forwarding its result.
        callbackManager!!.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data)

        // Result returned from launching the Intent from GoogleSignInClient.getSignInIntent(...);
        if (requestCode == RC_SIGN_IN) {
            // Reads the Google outcome carried in data; handleSignInResult then checks it
            // synchronously.
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            handleSignInResult(task)
        }
    }



    private fun handleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        try {



            // getResult rethrows a failed sign-in as ApiException, which the catch shows as a
            // "Fail" toast; the !! assumes a successful result always carries an account.
            val account = completedTask.getResult(
                ApiException::class.java
            )!!


            // Stores the Google ID token, requested through requestIdToken in onCreate, as the
            // user token, where the Facebook path stores the user id.
            prefManager!!.setUserToken(account.idToken)
            prefManager!!.setUserName(account.displayName)
            prefManager!!.setUserEmail(account.email)
            prefManager!!.setUserPhoto(account.photoUrl?.toString())

            // Dismissed here, but doActualLogin shows it again straight away for the server call.
            progressDialog!!.dismiss()



            val email = account.email
            // The string template turns a null email into the text "null" before shifting, so the
            // shift always receives a non-null string.
            val encryptme = StringShifter().shiftChars("${account.email}", 7)
            // This path passes the given name, while the Facebook path passes the full name.
            val name = account.givenName

            val imageurl = account.photoUrl


            val fcmid: String = prefManager!!.getFCMID()
            doActualLogin(email, encryptme, name, imageurl, fcmid)

        } catch (e: ApiException) {
            progressDialog?.dismiss()
            Toast.makeText(applicationContext, "Fail " + e.message, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * The final step shared by both providers; it queues the request and returns at once, and the
     * Volley listeners handle the outcome.
     */
    fun doActualLogin(
        email: String?,
        password: String?,
        givenName: String?,
        photoUrl: Uri?,
        fcmid: String
    ) {

        progressDialog!!.show()
        val url = Constants.LOGIN_URL

        val LoginActivityRequest: StringRequest = object : StringRequest(
            Method.POST, url,
            Response.Listener<String> { response ->

                progressDialog!!.dismiss()

                // The body must be JSON with a "token" string and a "user_detail" field that
                // itself holds JSON text, since that field is read as a string and parsed again.
                val jsonObject = JSONObject(response)

                // Saved with the prefix already applied, so a token abc is stored as "Bearer abc".
                prefManager?.setUserTokenServerSide("Bearer " + jsonObject.getString("token"))


                val jsonUserDetail = JSONObject(jsonObject.getString("user_detail"))

                prefManager?.setUserIdServerSide(jsonUserDetail.getString("id"))

                // setIntent replaces this activity's intent, so the intent read on the next line
                // is the one for MainActivity.
                setIntent(Intent(applicationContext, MainActivity::class.java))
                startActivity(intent)
                // finish closes the login screen after the switch, so Back does not return to it.
                finish()

            },
            Response.ErrorListener { error ->

                if (error.networkResponse != null) {
                    // The error body is decoded as UTF-8 for logging only.
                    System.out.println(error.toString())
                    System.out.println(
                        String(
                            error.networkResponse.data,
                            Charset.forName("utf-8")
                        )
                    )
                    progressDialog!!.dismiss()
                    if (error.networkResponse != null) {
                        // A 401 counts as an unregistered user, and MainActivity opens with
                        // userRegister set to true; any other status only dismisses the dialog and
                        // leaves the user on this screen.
                        if (error.networkResponse.statusCode == 401) {

                            setIntent(Intent(applicationContext, MainActivity::class.java))
                            intent.putExtra("userRegister", true)
                            startActivity(intent)
                            finish()

                        }
                    }


                } else {
                    // With no network response, for example on a timeout, the dialog is only
                    // dismissed.
                    progressDialog?.dismiss()
                }

            }) {
            // Volley sends these values as form parameters in the POST body.
            override fun getParams(): Map<String, String> {


                var myParams = HashMap<String, String>()


                // A null email or password is left out of the map rather than sent empty, while
                // fcm_id is always sent.
                if (email != null) {
                    myParams.put("email", email)
                }

                if (password != null) {
                    myParams.put("password", password)
                }


                println("fcmid" + fcmid)
                myParams.put("fcm_id", fcmid)
                println("fcm_id" + fcmid)

                return myParams
            }
        }

        // Runs on the app-wide queue held by MySingleton, with this activity passed as the
        // context.
        MySingleton.getInstance(this).addToRequestQueue(LoginActivityRequest)


    }
}
