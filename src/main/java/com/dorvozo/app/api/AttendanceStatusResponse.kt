/*
 * Wraps an optional attendance status record together with a nullable flag and message.
 */
package com.dorvozo.app.api

data class AttendanceStatusResponse(
    val berhasil: Boolean?,
    val pesan: String?,
    val data: AttendanceStatusData?
)
