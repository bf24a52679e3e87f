/*
 * Judges whether a detected face is positioned well enough for capture. Each check returns a
 * user-facing message for the first problem found, or null when all checks pass. guideBounds
 * builds a centered portrait frame from the view size. framingIssue compares the face box with
 * that guide and the frame, checking readiness, size, visibility, containment and centering in
 * that order. poseIssue checks head angles for the current stage. Face, guide and frame sizes must
 * share one coordinate space.
 */
package com.dorvozo.app

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

internal object FaceCapturePolicy {
    /** Bingkai panduan wajah portrait dengan rasio lebar/tinggi 0,76. */
    fun guideBounds(width: Float, height: Float): FaceBounds {
        if (!width.isFinite() || !height.isFinite() || width <= 0f || height <= 0f) {
            return FaceBounds(0f, 0f, 0f, 0f)
        }
        // For a 1000 × 2000 view, the width is min(640, 851.2) = 640 and the height is 640 / 0.76
        // ≈ 842.1. The center sits at y = 960, so the box is left 180, top ≈ 539, right 820,
        // bottom ≈ 1381.
        val guideWidth = min(width * 0.64f, height * 0.56f * 0.76f)
        val guideHeight = guideWidth / 0.76f
        val centerY = height * 0.48f
        return FaceBounds(
            left = (width - guideWidth) / 2f,
            top = centerY - guideHeight / 2f,
            right = (width + guideWidth) / 2f,
            bottom = centerY + guideHeight / 2f
        )
    }

    fun framingIssue(
        face: FaceBounds,
        guide: FaceBounds,
        frameWidth: Float,
        frameHeight: Float
    ): String? {
        // A guide that is invalid or reaches outside the frame counts as the camera not being
        // ready.
        if (
            !frameWidth.isFinite() ||
            !frameHeight.isFinite() ||
            frameWidth <= 0f ||
            frameHeight <= 0f ||
            !guide.isValid() ||
            guide.left < 0f || guide.top < 0f ||
            guide.right > frameWidth || guide.bottom > frameHeight
        ) {
            return "Kamera belum siap. Tunggu sebentar."
        }
        if (!face.isValid()) return "Posisi wajah belum terbaca. Coba lagi."

        // Size is relative to the guide. With a 640-wide guide, a 250-wide face gives a ratio of
        // 0.39, which is below 0.45, so the user is told to move closer.
        val widthRatio = face.width / guide.width
        val heightRatio = face.height / guide.height
        if (widthRatio < 0.45f || heightRatio < 0.45f) {
            return "Dekatkan wajah ke bingkai."
        }
        if (widthRatio > 1.35f || heightRatio > 1.40f) {
            return "Jauhkan sedikit wajah dari kamera."
        }

        // Both extents are clamped at zero, so a face entirely off-frame has no visible area.
        // Example: a 400 × 400 face with 40 px cut off gives 360 × 400 / 160000 = 0.90, which
        // fails. Area is computed in Double, and face.isValid rules out division by zero.
        val visibleWidth =
            (min(face.right, frameWidth) - max(face.left, 0f)).coerceAtLeast(0f)
        val visibleHeight =
            (min(face.bottom, frameHeight) - max(face.top, 0f)).coerceAtLeast(0f)
        if (visibleWidth.toDouble() * visibleHeight / (face.width.toDouble() * face.height) < 0.95) {
            return "Pastikan seluruh wajah terlihat."
        }

        // The guide is enlarged by 15% of its size on every side, and at least 85% of the face
        // area must lie inside it. For a 640-wide guide, that allows 96 px on each side.
        val marginX = guide.width * 0.15f
        val marginY = guide.height * 0.15f
        val insideWidth =
            (min(face.right, guide.right + marginX) - max(face.left, guide.left - marginX))
                .coerceAtLeast(0f)
        val insideHeight =
            (min(face.bottom, guide.bottom + marginY) - max(face.top, guide.top - marginY))
                .coerceAtLeast(0f)
        if (insideWidth.toDouble() * insideHeight / (face.width.toDouble() * face.height) < 0.85) {
            return "Posisikan seluruh wajah di dalam bingkai."
        }

        // Offsets are measured in guide half-widths and half-heights, so the test is elliptical.
        // An offset of (0.6, 0.5) gives 0.61 and passes; (0.7, 0.5) gives 0.74 and fails.
        val normalizedX = (face.centerX.toDouble() - guide.centerX) / (guide.width / 2.0)
        val normalizedY = (face.centerY.toDouble() - guide.centerY) / (guide.height / 2.0)
        if ((normalizedX * normalizedX + normalizedY * normalizedY) > 0.8 * 0.8 + 1e-6) {
            return "Posisikan wajah di dalam bingkai."
        }
        return null
    }

    /**
     * Tahap 1 hadap lurus, tahap 2 yaw positif (kiri), tahap 3 yaw negatif (kanan).
     */
    fun poseIssue(stage: Int, yaw: Float, pitch: Float, roll: Float): String? {
        // A stage outside 1..3 or any non-finite angle is treated as an unreadable pose.
        if (stage !in 1..3 || !yaw.isFinite() || !pitch.isFinite() || !roll.isFinite()) {
            return "Arah wajah belum terbaca. Coba lagi."
        }
        // Pitch and roll are checked before yaw, so a tilted head is reported before a wrong turn.
        if (abs(pitch) > 20f) return "Jangan terlalu menunduk atau mendongak."
        if (abs(roll) > 18f) return "Tegakkan kepala."
        // Stage 1 and stage 2 overlap between 10 and 12, so a yaw of 11 passes both; a yaw of 25
        // fails stage 1 but passes stage 2.
        val inRange = when (stage) {
            1 -> yaw in -12f..12f
            2 -> yaw in 10f..40f
            else -> yaw in -40f..-10f
        }
        return if (inRange) null else when (stage) {
            1 -> "Hadap lurus ke depan."
            2 -> "Putar kepala ke kiri sesuai petunjuk."
            else -> "Putar kepala ke kanan sesuai petunjuk."
        }
    }
}
