/*
 * Carries only berhasil and pesan, and both are nullable, so either may be missing.
 */
package com.dorvozo.app.api

data class RegisterResponse(
    val berhasil: Boolean?,
    val pesan: String?
)
