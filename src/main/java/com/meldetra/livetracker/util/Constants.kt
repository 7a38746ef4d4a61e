package com.meldetra.livetracker.util

object Constants {
    /**
     * Keep the trailing slash: every endpoint below is built by plain concatenation, so BASE_URL +
     * "login" ends in "/api/login".
     */
    const val BASE_URL = "https://api.example/public/api/"
    const val LOGIN_URL = BASE_URL + "login"
    const val REGISTER_URL = BASE_URL + "registration"
    /**
     * Entries ending in "/" end on a separator, so anything appended to them becomes a further
     * path segment.
     */
    const val GET_USER_LOCATION_URL = BASE_URL + "get_user_location/"
    const val SET_USER_LOCATION_URL = BASE_URL + "set_user_location"
    const val HISTORY_URL = BASE_URL + "get_user_history/"
    const val NOTIFICATION_URL = BASE_URL + "isemergency"
    const val TRACK_CODE_URL = BASE_URL + "invite_member/"
    const val CHECK_CODE_URL = BASE_URL + "check_code/"
    const val MEMBER_LIST_URL = BASE_URL + "memberList"
    const val ADDED_MEMBER_LIST_URL = BASE_URL + "addedin"
    const val REMOVE_MEMBER_URL = BASE_URL + "delete_member"
    const val REMOVE_USER_URL = BASE_URL + "delete_addedin"
    const val UPDATE_USER_URL = BASE_URL + "profile"
    const val GET_IMAGE_URL = BASE_URL + "storage_profile_image/"
    const val PHOTO_UPLOAD_URL = BASE_URL + "profile_image"
    const val GET_PROFILE_URL = BASE_URL + "user"

}
