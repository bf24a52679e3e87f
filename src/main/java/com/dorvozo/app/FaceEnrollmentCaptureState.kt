/*
 * The photo part of an enrollment as a small state machine. phase says whether frames are
 * analysed, a photo is being taken, the flow waits, or the templates are being saved; every change
 * bumps generation, so work that captured an older generation or Capture knows it is stale.
 */
package com.dorvozo.app

class FaceEnrollmentCaptureState {
    enum class Phase { SUSPENDED, ANALYZING, WAITING, CAPTURING, READY_TO_SAVE, SAVING, COMPLETE }

    /** One photo attempt: the stage it is for and the generation it started in. */
    data class Capture(val stage: Int, val generation: Int)

    var phase = Phase.SUSPENDED
        private set
    var generation = 0
        private set
    var acceptedSamples = 0
        private set

    /** The photo being asked for, 1 to 3. */
    val stage: Int
        get() = (acceptedSamples + 1).coerceAtMost(3)

    val canAnalyze: Boolean
        get() = phase == Phase.ANALYZING

    private fun pindah(ke: Phase) {
        phase = ke
        generation++
    }

    fun resumeCapture(): Boolean {
        if (phase != Phase.SUSPENDED) return false
        pindah(Phase.ANALYZING)
        return true
    }

    fun suspendCapture() {
        if (phase == Phase.ANALYZING || phase == Phase.WAITING || phase == Phase.CAPTURING) {
            pindah(Phase.SUSPENDED)
        }
    }

    fun pauseAnalysis(): Boolean {
        if (phase != Phase.ANALYZING) return false
        pindah(Phase.WAITING)
        return true
    }

    fun finishDelay(): Boolean {
        if (phase != Phase.WAITING) return false
        pindah(Phase.ANALYZING)
        return true
    }

    fun beginCapture(): Capture? {
        if (phase != Phase.ANALYZING || acceptedSamples >= 3) return null
        pindah(Phase.CAPTURING)
        return Capture(stage, generation)
    }

    fun isCurrent(capture: Capture): Boolean =
        phase == Phase.CAPTURING && capture.generation == generation

    fun reject(capture: Capture): Boolean {
        if (!isCurrent(capture)) return false
        pindah(Phase.WAITING)
        return true
    }

    fun accept(capture: Capture): Boolean {
        if (!isCurrent(capture)) return false
        acceptedSamples++
        pindah(if (acceptedSamples < 3) Phase.WAITING else Phase.READY_TO_SAVE)
        return true
    }

    fun beginSaving(): Boolean {
        if (phase != Phase.READY_TO_SAVE) return false
        pindah(Phase.SAVING)
        return true
    }

    fun saveFailed() {
        if (phase == Phase.SAVING) pindah(Phase.READY_TO_SAVE)
    }

    fun complete() {
        pindah(Phase.COMPLETE)
    }
}
