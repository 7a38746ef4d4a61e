package com.meldetra.livetracker.util

object Constants {
    /**
     * Keep the trailing slash: every endpoint below is built by plain concatenation, so BASE_URL +
     * "login" ends in "/api/login". The system property livetracker.base_url, when set, replaces it.
     */
    @JvmField val BASE_URL: String = System.getProperty("livetracker.base_url", "https://api.example/public/api/")
    val LOGIN_URL = BASE_URL + "login"
    val REGISTER_URL = BASE_URL + "registration"
    /**
     * Entries ending in "/" end on a separator, so anything appended to them becomes a further
     * path segment.
     */
    val GET_USER_LOCATION_URL = BASE_URL + "get_user_location/"
    val SET_USER_LOCATION_URL = BASE_URL + "set_user_location"
    val HISTORY_URL = BASE_URL + "get_user_history/"
    val NOTIFICATION_URL = BASE_URL + "isemergency"
    val TRACK_CODE_URL = BASE_URL + "invite_member/"
    val CHECK_CODE_URL = BASE_URL + "check_code/"
    val MEMBER_LIST_URL = BASE_URL + "memberList"
    val ADDED_MEMBER_LIST_URL = BASE_URL + "addedin"
    val REMOVE_MEMBER_URL = BASE_URL + "delete_member"
    val REMOVE_USER_URL = BASE_URL + "delete_addedin"
    val UPDATE_USER_URL = BASE_URL + "profile"
    val GET_IMAGE_URL = BASE_URL + "storage_profile_image/"
    val PHOTO_UPLOAD_URL = BASE_URL + "profile_image"
    val GET_PROFILE_URL = BASE_URL + "user"

}
