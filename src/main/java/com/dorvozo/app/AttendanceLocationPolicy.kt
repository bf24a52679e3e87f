/*
 * Pure checks that decide whether a location fix is good enough for attendance, and which of two
 * fixes to keep while fixes keep arriving.
 */
package com.dorvozo.app

object AttendanceLocationPolicy {
    const val MAX_AGE_MS = 30_000L
    const val MAX_ACCURACY_METERS = 50f

    private const val RECENT_ACCURACY_WINDOW_NANOS = 5_000_000_000L

    fun accepts(
        ageNanos: Long,
        clockDeltaMs: Long,
        latitude: Double,
        longitude: Double,
        hasAccuracy: Boolean,
        accuracy: Float,
        isMock: Boolean
    ): Boolean {
        // The fix may be up to 30 s old (30_000 × 1_000_000 ns), and a negative age fails. The
        // clock gap must lie between -30 s and +120 s. Accuracy must be present and at most 50 m,
        // and mock fixes fail.
        return ageNanos in 0..(MAX_AGE_MS * 1_000_000L) &&
            clockDeltaMs in -MAX_AGE_MS..(MAX_AGE_MS * 4L) &&
            latitude.isFinite() && latitude in -90.0..90.0 &&
            longitude.isFinite() && longitude in -180.0..180.0 &&
            hasAccuracy && accuracy.isFinite() &&
            accuracy in 0f..MAX_ACCURACY_METERS &&
            !isMock
    }

    fun prefersCandidate(
        previousAgeNanos: Long,
        previousAccuracy: Float,
        candidateAgeNanos: Long,
        candidateAccuracy: Float
    ): Boolean {
        // When both fixes are at most 5 s old and their accuracies differ, the more accurate one
        // wins, so 8 m beats 12 m. Otherwise the newer fix wins, and a tie in age also goes to the
        // candidate.
        val previousFresh = previousAgeNanos in 0..RECENT_ACCURACY_WINDOW_NANOS
        val candidateFresh = candidateAgeNanos in 0..RECENT_ACCURACY_WINDOW_NANOS
        return if (previousFresh && candidateFresh && previousAccuracy != candidateAccuracy) {
            candidateAccuracy < previousAccuracy
        } else {
            candidateAgeNanos <= previousAgeNanos
        }
    }
}
