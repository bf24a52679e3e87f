/*
 * Carries posisi_wajah together with vektor_wajah, a list of Float values, for a face template.
 */
package com.dorvozo.app.api

data class FaceTemplateRequest(
    val posisi_wajah: String,
    val vektor_wajah: List<Float>
)
