/* Stand-in for Google Sign-In (not available here): no account exists until a sign-in result intent carries one. */
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    public ApiException(int statusCode, String message) {
        super(statusCode + ": " + message);
    }
}
