/*
 * Wraps a berhasil flag, pesan text and a nullable AttendanceData payload in one reply.
 */
package com.dorvozo.app.api

data class AttendanceResponse(
    val berhasil: Boolean?,
    val pesan: String?,
    val data: AttendanceData?
)
