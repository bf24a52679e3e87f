/*
 * Pairs a non-null nik with a non-null kata_sandi string in one value object.
 */
package com.dorvozo.app.api

data class LoginRequest(
    val nik: String,
    val kata_sandi: String
)
