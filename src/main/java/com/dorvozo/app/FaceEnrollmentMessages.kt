/*
 * Turns an error from processing an enrollment photo into the message shown on the screen: a
 * rejected photo keeps its own message, anything else gets the verification wording.
 */
package com.dorvozo.app

object FaceEnrollmentMessages {
    fun processing(error: Throwable): String {
        val ditolak = generateSequence(error) { it.cause }.firstOrNull { it is FaceEnrollmentPhotoRejected }
        return ditolak?.message ?: FaceVerificationMessages.processing(error)
    }
}
