/*
 * Holds a face reset record; every one of its six fields is nullable.
 */
package com.dorvozo.app.api

data class FaceResetData(
    val id: Int?,
    val status: String?,
    val alasan: String?,
    val catatan_admin: String?,
    val dapat_mengajukan: Boolean?,
    val dapat_mulai: Boolean?
)
