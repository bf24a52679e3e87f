/*
 * Groups one attendance status record of nullable strings, flags and a single integer total, so
 * any value may be absent.
 */
package com.dorvozo.app.api

/**
 * Four properties default to null, so they may be left out when the record is constructed.
 */
data class AttendanceStatusData(
    val tanggal: String?,
    val jadwal_masuk: String?,
    val batas_pulang: String?,
    val rentang_absensi: String?,
    val dalam_jadwal_absensi: Boolean?,
    val perlu_lokasi: Boolean? = null,
    val boleh_absen: Boolean? = null,
    val pesan_absensi: String? = null,
    val sudah_masuk: Boolean?,
    val sudah_pulang: Boolean?,
    val waktu_masuk: String?,
    val waktu_pulang: String?,
    val total_menit_kerja: Int?,
    val total_jam_kerja: String?,
    val status: String?,
    val rentang_absensi_pulang: String? = null,
)
