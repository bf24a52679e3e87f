/*
 * Holds eight profile fields, and every one is nullable, so callers must handle null for each.
 */
package com.dorvozo.app.api

data class ProfilData(
    val id: Int?,
    val nik: String?,
    val nama: String?,
    val email: String?,
    val peran: String?,
    val bagian: String?,
    val wajah_terdaftar: Boolean?,
    val foto_profil_url: String?
)
