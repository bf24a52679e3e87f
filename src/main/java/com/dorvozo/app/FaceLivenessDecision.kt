/*
 * Decides from the anti-spoofing scores of all verification photos whether the face is live: every
 * photo must score below the threshold, and at least one score must exist.
 */
package com.dorvozo.app

object FaceLivenessDecision {
    fun requireConfirmed(scores: List<Float>, threshold: Float) {
        if (scores.isEmpty() || scores.any { !it.isFinite() || it >= threshold }) {
            throw FaceLivenessUnconfirmed()
        }
    }
}
