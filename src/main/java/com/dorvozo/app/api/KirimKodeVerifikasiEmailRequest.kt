/*
 * Holds one non-null kata_sandi string, with equality and copying by value from the data class.
 */
package com.dorvozo.app.api

data class KirimKodeVerifikasiEmailRequest(
    val kata_sandi: String
)
