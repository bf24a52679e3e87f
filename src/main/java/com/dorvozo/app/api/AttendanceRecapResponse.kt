/*
 * Wraps a recap reply: a berhasil flag, pesan text and a nullable AttendanceRecapData payload.
 */
package com.dorvozo.app.api

data class AttendanceRecapResponse(
    val berhasil: Boolean?,
    val pesan: String?,
    val data: AttendanceRecapData?
)
