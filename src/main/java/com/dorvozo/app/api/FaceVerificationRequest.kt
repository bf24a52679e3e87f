/*
 * Only vektor_wajah must be supplied; label_sebenarnya and konteks default to null when omitted.
 */
package com.dorvozo.app.api

data class FaceVerificationRequest(
    val vektor_wajah: List<Float>,
    val label_sebenarnya: Boolean? = null,
    val konteks: String? = null
)
