/*
 * Wraps a single nullable alasan string as the face reset request body.
 */
package com.dorvozo.app.api

data class FaceResetRequest(
    val alasan: String?
)
