/*
 * Holds one string field, kode, as a data-class request payload.
 */
package com.dorvozo.app.api

data class VerifikasiEmailRequest(val kode: String)
