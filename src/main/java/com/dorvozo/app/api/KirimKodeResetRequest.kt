/*
 * Holds one non-null nik string, compared and copied by value as a data class.
 */
package com.dorvozo.app.api

data class KirimKodeResetRequest(
    val nik: String
)
