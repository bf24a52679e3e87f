/*
 * Holds one recap period as strings plus an AttendanceRecapSummary and a riwayat list; every field
 * is nullable, so readers must handle each part being absent.
 */
package com.dorvozo.app.api

data class AttendanceRecapData(
    val periode: String?,
    val label_periode: String?,
    val tanggal_mulai: String?,
    val tanggal_selesai: String?,
    val ringkasan: AttendanceRecapSummary?,
    val riwayat: List<AttendanceHistoryItem>?
)
