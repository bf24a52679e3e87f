/*
 * Holds posisi_wajah, a jumlah_posisi_terdaftar count and a wajah_terdaftar flag, none of them
 * nullable.
 */
package com.dorvozo.app.api

data class FaceTemplateData(
    val posisi_wajah: String,
    val jumlah_posisi_terdaftar: Int,
    val wajah_terdaftar: Boolean
)
