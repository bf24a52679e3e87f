/*
 * Detects a blink across successive face frames: both eyes must first be seen open, then closed,
 * then open again. State persists between observe calls until reset, and once a blink completes,
 * observe keeps returning true.
 */
package com.dorvozo.app

import com.google.mlkit.vision.face.Face

internal class BlinkLivenessDetector {
    private var sawBothEyesOpen = false
    private var sawBothEyesClosed = false
    var blinkCompleted = false
        private set

    fun reset() {
        sawBothEyesOpen = false
        sawBothEyesClosed = false
        blinkCompleted = false
    }

    fun observe(face: Face): Boolean {
        if (blinkCompleted) return true
        // A frame lacking either eye probability is ignored and leaves the state unchanged.
        val left = face.leftEyeOpenProbability ?: return false
        val right = face.rightEyeOpenProbability ?: return false

        // Values between 0.40 and 0.60 count as neither open nor closed. Closed eyes count only
        // after open eyes were seen, so a sequence that starts closed must open first.
        if (left >= 0.60f && right >= 0.60f) {
            if (sawBothEyesClosed) {
                blinkCompleted = true
                return true
            }
            sawBothEyesOpen = true
        } else if (sawBothEyesOpen && left <= 0.40f && right <= 0.40f) {
            sawBothEyesClosed = true
        }
        return false
    }
}
