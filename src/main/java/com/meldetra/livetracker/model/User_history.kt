/*
 * Holds one location point for a user, with creation and update strings.
 */
package com.meldetra.livetracker.model

data class User_history(
    val id: Int,
    val user_id: Int,
    val lat: Double,
    val long: Double,
    val created_at: String,
    val updated_at: String
)
