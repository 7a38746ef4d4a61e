/* Stand-in for Google Sign-In (not available here): no account exists until a sign-in result intent carries one. */
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

public class GoogleSignInAccount {
    private final String[] values; // in the order of GoogleSignIn.FIELDS

    GoogleSignInAccount(String[] values) {
        this.values = values;
    }

    public String getEmail() {
        return values[0];
    }

    public String getDisplayName() {
        return values[1];
    }

    public String getGivenName() {
        return values[2];
    }

    public String getIdToken() {
        return values[3];
    }

    public Uri getPhotoUrl() {
        return values[4] == null ? null : Uri.parse(values[4]);
    }
}
