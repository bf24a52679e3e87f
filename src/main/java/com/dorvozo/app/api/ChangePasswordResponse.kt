/*
 * Holds a nullable flag and message that answer a password change.
 */
package com.dorvozo.app.api

data class ChangePasswordResponse(
    val berhasil: Boolean?,
    val pesan: String?,
)
