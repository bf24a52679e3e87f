/*
 * Holds a nullable berhasil flag and nullable pesan text, so callers must handle null for both.
 */
package com.dorvozo.app.api

data class LogoutResponse(
    val berhasil: Boolean?,
    val pesan: String?
)
