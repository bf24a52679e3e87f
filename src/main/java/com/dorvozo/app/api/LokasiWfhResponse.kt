/*
 * Wraps a nullable berhasil and pesan with an optional LokasiWfhData payload that may also be
 * null.
 */
package com.dorvozo.app.api

data class LokasiWfhResponse(
    val berhasil: Boolean?,
    val pesan: String?,
    val data: LokasiWfhData?
)
