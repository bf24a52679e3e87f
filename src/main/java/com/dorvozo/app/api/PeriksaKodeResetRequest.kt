/*
 * Pairs a nik with a kode, and both are non-null strings.
 */
package com.dorvozo.app.api

data class PeriksaKodeResetRequest(
    val nik: String,
    val kode: String
)
