/*
 * Wraps a single non-null Long lokasi_id, and the data class compares instances by value.
 */
package com.dorvozo.app.api

data class ResetLokasiWfhRequest(
    val lokasi_id: Long
)
