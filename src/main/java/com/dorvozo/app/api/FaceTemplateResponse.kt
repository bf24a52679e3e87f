/*
 * Carries a non-null berhasil flag and pesan, with FaceTemplateData that may be null.
 */
package com.dorvozo.app.api

data class FaceTemplateResponse(
    val berhasil: Boolean,
    val pesan: String,
    val data: FaceTemplateData?
)
