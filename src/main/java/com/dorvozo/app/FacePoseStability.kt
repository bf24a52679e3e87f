/*
 * Tracks consecutive face observations and returns true only after the face has stayed nearly
 * still for at least three accepted frames and at least HOLD_MILLIS. Each observe call compares
 * the new bounds and yaw with the last accepted frame. Invalid input clears all state through
 * reset. A jump in time, position, size or yaw restarts the run from the current frame through
 * begin.
 */
package com.dorvozo.app

/**
 * Menilai apakah posisi wajah sudah stabil. Satu bingkai saja tidak cukup: dibutuhkan minimal tiga
 * pengamatan berturut-turut dengan jeda paling lama 1,5 detik, pergeseran dan perubahan ukuran wajah
 * yang kecil, serta perubahan yaw yang terbatas, dan kondisi itu harus bertahan selama [HOLD_MILLIS].
 * Bingkai yang tidak valid mengatur ulang penilaian.
 */
internal class FacePoseStability {
    /**
     * Only begin sets this, to the time the current run started, and reset sets it back to null.
     */
    var startedAtMillis: Long? = null
        private set
    private var lastAtMillis: Long? = null
    private var lastFace: FaceBounds? = null
    private var lastYaw: Float = 0f
    private var observations: Int = 0

    fun observe(
        face: FaceBounds,
        yaw: Float,
        nowMillis: Long,
    ): Boolean {
        if (nowMillis < 0 || !face.isValid() || !yaw.isFinite()) {
            reset()
            return false
        }

        val lastFace = lastFace
        val lastAtMillis = lastAtMillis
        // After a reset, or on the very first call, the frame starts a new run with a count of 1
        // and never passes on its own.
        if (lastFace == null || lastAtMillis == null) {
            begin(face, yaw, nowMillis)
            return false
        }

        val elapsedMillis = nowMillis - lastAtMillis
        // Shift is measured against the previous face size, so a 15 px centre move on a 100 px
        // wide face gives 0.15, which is above 0.12 and restarts the run.
        val centerTranslationRatio = maxOf(
            kotlin.math.abs(face.centerX - lastFace.centerX) / lastFace.width,
            kotlin.math.abs(face.centerY - lastFace.centerY) / lastFace.height,
        )
        val dimensionRatio = maxOf(
            kotlin.math.abs(face.width - lastFace.width) / lastFace.width,
            kotlin.math.abs(face.height - lastFace.height) / lastFace.height,
        )
        // A clock that goes backwards or a gap over 1,500 ms also counts as a change and restarts
        // the run.
        val poseChanged = elapsedMillis < 0L ||
            elapsedMillis > MaxObservationGapMillis ||
            centerTranslationRatio > MaxCenterTranslationRatio ||
            dimensionRatio > MaxDimensionRatio ||
            kotlin.math.abs(yaw - lastYaw) > MaxPoseChangeDegrees
        if (poseChanged) {
            begin(face, yaw, nowMillis)
            return false
        }

        // A frame with the same timestamp neither counts nor replaces the reference frame, but the
        // check below can still return true.
        if (elapsedMillis > 0L) {
            // The count is capped at MinStableObservations, so long steady runs cannot overflow
            // it.
            this.observations = (this.observations + 1).coerceAtMost(MinStableObservations)
            this.lastFace = face
            this.lastYaw = yaw
            this.lastAtMillis = nowMillis
        }
        // For example, a run begins at 0 ms and frames arrive at 300 and 600 ms, reaching 3
        // observations, but 600 < 700 gives false. A frame at 700 ms then gives true.
        return observations >= MinStableObservations && nowMillis - (startedAtMillis ?: nowMillis) >= HOLD_MILLIS
    }

    fun reset() {
        startedAtMillis = null
        lastAtMillis = null
        lastFace = null
        lastYaw = 0f
        observations = 0
    }

    private fun begin(
        face: FaceBounds,
        yaw: Float,
        nowMillis: Long,
    ) {
        startedAtMillis = nowMillis
        lastAtMillis = nowMillis
        lastFace = face
        lastYaw = yaw
        observations = 1
    }

    companion object {
        const val HOLD_MILLIS = 700L
        private const val MaxObservationGapMillis = 1_500L
        private const val MinStableObservations = 3
        private const val MaxCenterTranslationRatio = 0.12f
        private const val MaxDimensionRatio = 0.20f
        private const val MaxPoseChangeDegrees = 10f
    }
}
