/* Stand-in for Google Sign-In (not available here): no account exists until a sign-in result intent carries one. */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

/**
 * A sign-in result intent carries the account as the extras "email", "displayName", "givenName",
 * "idToken" and "photoUrl"; one without "email" is a cancelled sign-in. The signed-in account is
 * kept in the app's shared preferences "google_sign_in" until signOut.
 */
public class GoogleSignIn {
    static final String[] FIELDS = {"email", "displayName", "givenName", "idToken", "photoUrl"};
    private static Context appContext;

    static SharedPreferences store() {
        return appContext.getSharedPreferences("google_sign_in", Context.MODE_PRIVATE);
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        appContext = context.getApplicationContext();
        return new GoogleSignInClient();
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        appContext = context.getApplicationContext();
        SharedPreferences store = store();
        if (!store.contains("email")) {
            return null;
        }
        String[] values = new String[FIELDS.length];
        for (int i = 0; i < FIELDS.length; i++) {
            values[i] = store.getString(FIELDS[i], null);
        }
        return new GoogleSignInAccount(values);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || data.getStringExtra("email") == null) {
            return new Task<>(null, new ApiException(12501, "Sign-in cancelled"));
        }
        String[] values = new String[FIELDS.length];
        SharedPreferences.Editor editor = store().edit();
        for (int i = 0; i < FIELDS.length; i++) {
            values[i] = data.getStringExtra(FIELDS[i]);
            editor.putString(FIELDS[i], values[i]);
        }
        editor.apply();
        return new Task<>(new GoogleSignInAccount(values), null);
    }
}
