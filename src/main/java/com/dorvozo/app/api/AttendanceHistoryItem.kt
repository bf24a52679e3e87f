/*
 * One day of attendance in the history and recap lists: the date and the check-in and check-out
 * times, each of which may be absent.
 */
package com.dorvozo.app.api

data class AttendanceHistoryItem(
    val tanggal_absensi: String?,
    val waktu_masuk: String?,
    val waktu_pulang: String?
)
