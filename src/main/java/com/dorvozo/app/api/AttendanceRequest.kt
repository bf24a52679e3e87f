/*
 * Carries one attendance submission; only vektor_wajah is non-null, while every location field and
 * lokasi_mock may be null.
 */
package com.dorvozo.app.api

data class AttendanceRequest(
    val latitude: Double?,
    val longitude: Double?,
    val akurasi_lokasi_meter: Float?,
    val waktu_lokasi_ms: Long?,
    val lokasi_mock: Boolean?,
    val vektor_wajah: List<Float>
)
