/*
 * Every field is nullable, so callers must check berhasil, pesan and token_akses for null.
 */
package com.dorvozo.app.api

data class LoginResponse(
    val berhasil: Boolean?,
    val pesan: String?,
    val token_akses: String?
)
