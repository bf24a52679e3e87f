/*
 * Holds nik and kode with kata_sandi_baru and its confirmation, all as non-null strings.
 */
package com.dorvozo.app.api

data class ResetKataSandiRequest(
    val nik: String,
    val kode: String,
    val kata_sandi_baru: String,
    val kata_sandi_baru_confirmation: String
)
