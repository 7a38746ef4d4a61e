/* Stand-in for Facebook login (not available here): the login result intent carries the profile, and the "me" request answers from it. */
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginResult;

/**
 * Hands the result of the login screen to the registered callback. The result intent carries the
 * profile as the extras "id", "name" and "email"; RESULT_CANCELED is a cancelled login.
 */
public class CallbackManager {
    public static final int LOGIN_REQUEST_CODE = 64206;
    private FacebookCallback<LoginResult> callback;

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    public void registerLoginCallback(FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != LOGIN_REQUEST_CODE || callback == null) {
            return false;
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
        } else if (data == null || data.getStringExtra("id") == null) {
            callback.onError(new FacebookException("The login result carries no profile"));
        } else {
            callback.onSuccess(new LoginResult(new AccessToken(
                    data.getStringExtra("id"), data.getStringExtra("name"), data.getStringExtra("email"))));
        }
        return true;
    }
}
