/*
 * Pairs a nullable berhasil flag and pesan with FaceResetData, which may be null.
 */
package com.dorvozo.app.api

data class FaceResetResponse(
    val berhasil: Boolean?,
    val pesan: String?,
    val data: FaceResetData?
)
