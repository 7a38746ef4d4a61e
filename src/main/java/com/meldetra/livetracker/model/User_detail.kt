/*
 * Holds one user's profile record; every field is a string except the integer id, so any date
 * values are stored as text.
 */
package com.meldetra.livetracker.model

data class User_detail(
    val id: Int,
    val auth_id: String,
    val fcm_id: String,
    val name: String,
    val email: String,
    val email_verified_at: String,
    val contact_no: String,
    val city: String,
    val address: String,
    val date_of_birth: String,
    val role: String,
    val image: String,
    val status: String,
    val created_at: String,
    val updated_at: String,
    val deleted_at: String
)
