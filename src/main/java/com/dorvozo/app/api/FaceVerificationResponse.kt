/*
 * Holds a Boolean berhasil, a pesan string and an optional FaceVerificationData payload that may
 * be null.
 */
package com.dorvozo.app.api

data class FaceVerificationResponse(
    val berhasil: Boolean,
    val pesan: String,
    val data: FaceVerificationData?
)
