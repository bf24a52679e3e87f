/*
 * The attendance record written by a check-in or check-out: its date and both times, any of which
 * may be absent.
 */
package com.dorvozo.app.api

data class AttendanceData(
    val tanggal_absensi: String?,
    val waktu_masuk: String?,
    val waktu_pulang: String?
)
