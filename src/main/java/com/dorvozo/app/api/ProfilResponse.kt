/*
 * Wraps a nullable berhasil and pesan around a nested ProfilData, which may itself be null.
 */
package com.dorvozo.app.api

data class ProfilResponse(
    val berhasil: Boolean?,
    val pesan: String?,
    val data: ProfilData?
)
