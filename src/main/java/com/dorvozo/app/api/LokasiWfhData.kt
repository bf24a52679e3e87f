/*
 * Holds five nullable fields, and lokasi_id and reset_status default to null when the constructor
 * omits them.
 */
package com.dorvozo.app.api

data class LokasiWfhData(
    val terdaftar: Boolean?,
    val radius_meter: Double?,
    val dibuat_pada: String?,
    val lokasi_id: Long? = null,
    val reset_status: String? = null
)
