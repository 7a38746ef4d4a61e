/*
 * Wraps one private SharedPreferences file named live_tracker. Every instance reads and writes
 * that file directly, so separate instances see each other's writes. String getters default to
 * empty text, except the photo, which defaults to null. The first-launch flag defaults to true and
 * the registration flag to false. Writes go through apply.
 */
package com.meldetra.livetracker.util;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's stored state: first launch, registration, the user's profile and the server's token and id. */
public class PrefManager {
    private static final String PREF_NAME = "live_tracker";
    private final SharedPreferences pref;

    public PrefManager(Context context) {
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A missing key reads as empty text, never null.
     */
    private String get(String key) {
        return pref.getString(key, "");
    }

    private void set(String key, String value) {
        // apply makes the value readable at once through these preferences but writes the file in
        // the background, so a process that dies right afterwards may lose it.
        pref.edit().putString(key, value).apply();
    }

    public boolean isFirstTime() {
        // Stays true until setFirstTime(false) is stored, so a fresh install counts as a first
        // launch.
        return pref.getBoolean("first_time", true);
    }

    public void setFirstTime(boolean firstTime) {
        pref.edit().putBoolean("first_time", firstTime).apply();
    }

    public boolean isRegistred() {
        return pref.getBoolean("registred", false);
    }

    public void setisRegistred(boolean registred) {
        pref.edit().putBoolean("registred", registred).apply();
    }

    public int getFirstTimeTrackScreen() {
        // Zero when never set.
        return pref.getInt("first_time_track_screen", 0);
    }

    public void setFirstTimeTrackScreen(int value) {
        pref.edit().putInt("first_time_track_screen", value).apply();
    }

    /** The push-message id; "" while none has been given. */
    public String getFCMID() {
        return get("fcm_id");
    }

    public String getUserToken() {
        return get("user_token");
    }

    public void setUserToken(String value) {
        set("user_token", value);
    }

    public String getUserName() {
        return get("user_name");
    }

    public void setUserName(String value) {
        set("user_name", value);
    }

    public String getUserEmail() {
        return get("user_email");
    }

    public void setUserEmail(String value) {
        set("user_email", value);
    }

    /** The photo's address; null while none is stored, so that an image loader shows its placeholder. */
    public String getUserPhoto() {
        // Read without the empty-text default that get uses.
        return pref.getString("user_photo", null);
    }

    public void setUserPhoto(String value) {
        set("user_photo", value);
    }

    /** "Bearer " and the server's token, sent as the Authorization header. */
    public String getUserTokenServerSide() {
        return get("user_token_server_side");
    }

    public void setUserTokenServerSide(String value) {
        set("user_token_server_side", value);
    }

    public String getUserIdServerSide() {
        return get("user_id_server_side");
    }

    public void setUserIdServerSide(String value) {
        set("user_id_server_side", value);
    }

    public void setUserTrackCodeServerSide(String value) {
        set("user_track_code_server_side", value);
    }

    public void setUserTrackCodeLinkServerSide(String value) {
        set("user_track_code_link_server_side", value);
    }
}
