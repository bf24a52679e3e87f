/*
 * Carries three non-null strings that make up a password change request.
 */
package com.dorvozo.app.api

data class ChangePasswordRequest(
    val kata_sandi_lama: String,
    val kata_sandi_baru: String,
    val kata_sandi_baru_confirmation: String,
)
