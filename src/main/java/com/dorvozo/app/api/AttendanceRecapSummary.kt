/*
 * Four nullable recap totals, with total_jam_kerja kept as a String beside the Int
 * total_menit_kerja.
 */
package com.dorvozo.app.api

data class AttendanceRecapSummary(
    val total_hari_hadir: Int?,
    val total_menit_kerja: Int?,
    val total_jam_kerja: String?,
    val total_belum_pulang: Int?
)
