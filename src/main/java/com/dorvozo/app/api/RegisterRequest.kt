/*
 * Holds six non-null strings, with kata_sandi sent alongside its confirmation copy.
 */
package com.dorvozo.app.api

data class RegisterRequest(
    val nik: String,
    val nama: String,
    val email: String,
    val kata_sandi: String,
    val kata_sandi_confirmation: String,
    val bagian: String
)
