/*
 * Carries a reply with three non-null Booleans plus nullable pesan and email strings.
 */
package com.dorvozo.app.api

data class PemulihanAkunResponse(
    val berhasil: Boolean,
    val pesan: String?,
    val tersedia: Boolean,
    val terverifikasi: Boolean,
    val email: String?
)
