/* Stand-in for Facebook login (not available here): the login result intent carries the profile, and the "me" request answers from it. */
package com.facebook;

/** The signed-in profile that the login result carried. */
public class AccessToken {
    final String id;
    final String name;
    final String email;

    public AccessToken(String id, String name, String email) {
        this.id = id;
        this.name = name;
        this.email = email;
    }
}
