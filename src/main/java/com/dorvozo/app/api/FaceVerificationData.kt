/*
 * Holds a wajah_cocok flag, Float fields skor_kemiripan and ambang_batas, posisi_terbaik, and
 * nullable id_log and waktu_proses_ms.
 */
package com.dorvozo.app.api

data class FaceVerificationData(
    val wajah_cocok: Boolean,
    val skor_kemiripan: Float,
    val ambang_batas: Float,
    val posisi_terbaik: String,
    val id_log: Long?,
    val waktu_proses_ms: Int?
)
