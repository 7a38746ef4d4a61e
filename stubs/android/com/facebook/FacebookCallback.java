/* Stand-in for Facebook login (not available here): the login result intent carries the profile, and the "me" request answers from it. */
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
