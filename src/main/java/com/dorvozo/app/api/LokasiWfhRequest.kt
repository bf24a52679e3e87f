/*
 * Bundles non-null latitude and longitude with a Float akurasi_lokasi_meter, a Long
 * waktu_lokasi_ms and a Boolean lokasi_mock.
 */
package com.dorvozo.app.api

data class LokasiWfhRequest(
    val latitude: Double,
    val longitude: Double,
    val akurasi_lokasi_meter: Float,
    val waktu_lokasi_ms: Long,
    val lokasi_mock: Boolean
)
