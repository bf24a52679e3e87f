/*
 * Keeps the three enrollment photos to one person: photos 2 and 3 must be close enough, by cosine
 * similarity, to the embedding of the first accepted photo.
 */
package com.dorvozo.app

import kotlin.math.sqrt

object FaceEnrollmentIdentity {
    const val MIN_SIMILARITY = 0.6f

    fun requireSample(stage: Int, reference: List<Float>?, vector: List<Float>) {
        if (stage <= 1) return
        if (reference == null || reference.size != vector.size) {
            throw FaceEnrollmentPhotoRejected("Foto depan pertama belum ada. Ulangi pendaftaran.")
        }
        if (cosine(reference, vector) < MIN_SIMILARITY) {
            throw FaceEnrollmentPhotoRejected("Wajah berbeda dari foto pertama. Gunakan wajah yang sama.")
        }
    }

    private fun cosine(a: List<Float>, b: List<Float>): Float {
        var dot = 0.0
        var na = 0.0
        var nb = 0.0
        for (i in a.indices) {
            dot += a[i] * b[i]
            na += a[i] * a[i]
            nb += b[i] * b[i]
        }
        if (na == 0.0 || nb == 0.0) return 0f
        return (dot / (sqrt(na) * sqrt(nb))).toFloat()
    }
}
