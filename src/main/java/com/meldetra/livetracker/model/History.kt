/*
 * Holds one history response: a message, user details and location points.
 */
package com.meldetra.livetracker.model

data class History(
    val message: String,
    val user_detail: List<User_detail>,
    val user_history: List<User_history>
)
