/*
 * Checks the plain-value rules behind the face screens, with no screen or server involved. It
 * covers FaceCapturePolicy's framing and pose messages, FacePoseStability's timing of steady
 * frames and FaceVerificationMessages' mapping of errors to text. Every framing case uses the
 * guide computed for a 1000 by 2000 view and a box built around a centre. Each assertion therefore
 * pairs one kind of misplacement with the message it yields.
 */
package com.dorvozo.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.TimeoutException

/** The rules that the face screens rest on, on plain values. */
class FaceRulesTest {
    private val guide = FaceCapturePolicy.guideBounds(1000f, 2000f)

    /**
     * For example, kotak(500, 900, 400, 600) spans left 300, top 600, right 700 and bottom 1200.
     */
    private fun kotak(cx: Float, cy: Float, w: Float, h: Float) = FaceBounds(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2)

    private fun framing(face: FaceBounds) = FaceCapturePolicy.framingIssue(face, guide, 1000f, 2000f)

    @Test
    fun framingChecksSizeVisibilityContainmentAndCentre() {
        // A box equal to the guide passes. Each later case changes one thing, its size or its
        // position, to reach one message.
        assertNull(framing(kotak(guide.centerX, guide.centerY, guide.width, guide.height)))
        assertEquals("Dekatkan wajah ke bingkai.", framing(kotak(guide.centerX, guide.centerY, 250f, 330f)))
        assertEquals("Jauhkan sedikit wajah dari kamera.", framing(kotak(guide.centerX, guide.centerY, 900f, 1000f)))
        // A centre x of 50 with width 400 puts the left edge at -150, outside the view.
        assertEquals("Pastikan seluruh wajah terlihat.", framing(kotak(50f, guide.centerY, 400f, 600f)))
        assertEquals("Posisikan seluruh wajah di dalam bingkai.", framing(kotak(guide.centerX, guide.top - 200f, 400f, 600f)))
        assertEquals("Posisikan wajah di dalam bingkai.", framing(kotak(guide.centerX + 270f, guide.centerY, 400f, 600f)))
        // The same box checked against a view 500 wide, while the guide was built for 1000, yields
        // the camera-not-ready message.
        assertEquals(
            "Kamera belum siap. Tunggu sebentar.",
            FaceCapturePolicy.framingIssue(kotak(500f, 900f, 400f, 600f), guide, 500f, 2000f)
        )
    }

    @Test
    fun poseIsCheckedForTiltBeforeTheStageTurn() {
        // A large third or fourth argument gives a tilt message whatever the stage. A second
        // argument of 11 passes in stages 1 and 2 but is refused in stage 3, and stage 4 yields
        // the unread-direction message.
        assertEquals("Jangan terlalu menunduk atau mendongak.", FaceCapturePolicy.poseIssue(2, 0f, 25f, 0f))
        assertEquals("Tegakkan kepala.", FaceCapturePolicy.poseIssue(1, 0f, 0f, 20f))
        assertNull(FaceCapturePolicy.poseIssue(1, 11f, 0f, 0f))
        assertNull(FaceCapturePolicy.poseIssue(2, 11f, 0f, 0f))
        assertEquals("Putar kepala ke kanan sesuai petunjuk.", FaceCapturePolicy.poseIssue(3, 11f, 0f, 0f))
        assertEquals("Arah wajah belum terbaca. Coba lagi.", FaceCapturePolicy.poseIssue(4, 0f, 0f, 0f))
    }

    @Test
    fun stabilityNeedsThreeSteadyFramesOverTheHoldAndRestartsOnAJump() {
        val stabil = FacePoseStability()
        val wajah = kotak(500f, 900f, 400f, 500f)
        // The same box at 1000, 1300 and 1600 ms is not yet stable, and the first true comes at
        // 1000 plus HOLD_MILLIS. Moving the centre x to 700 restarts the count at 1800, so the
        // next true comes only at 2500.
        assertFalse(stabil.observe(wajah, 0f, 1_000))
        assertFalse(stabil.observe(wajah, 1f, 1_300))
        assertFalse(stabil.observe(wajah, 1f, 1_600))
        assertTrue(stabil.observe(wajah, 1f, 1_000 + FacePoseStability.HOLD_MILLIS))

        assertFalse(stabil.observe(kotak(700f, 900f, 400f, 500f), 1f, 1_800))
        assertFalse(stabil.observe(kotak(700f, 900f, 400f, 500f), 1f, 2_200))
        assertFalse(stabil.observe(kotak(700f, 900f, 400f, 500f), 1f, 2_400))
        assertTrue(stabil.observe(kotak(700f, 900f, 400f, 500f), 1f, 2_500))
    }

    @Test
    fun processingErrorsBecomeMessagesByTypeBeforeText() {
        // Causes are examined. A TimeoutException wrapping InvalidFaceModelOutput gives the model
        // message, and a RuntimeException wrapping FaceLivenessUnconfirmed gives the liveness one.
        assertEquals(
            "Model wajah gagal dijalankan. Coba lagi.",
            FaceVerificationMessages.processing(TimeoutException().apply { initCause(InvalidFaceModelOutput()) })
        )
        assertEquals(
            "Keaslian wajah belum terbaca. Gunakan cahaya dari depan dan coba lagi.",
            FaceVerificationMessages.processing(RuntimeException("gagal", FaceLivenessUnconfirmed()))
        )
        // Type decides before text: "terlalu gelap" inside a TimeoutException still reads as a
        // timeout. Only the IllegalArgumentException's text gives the dark-face message, and an
        // IllegalStateException with no text gives the generic one.
        assertEquals("Pemrosesan wajah terlalu lama. Coba lagi.", FaceVerificationMessages.processing(TimeoutException("terlalu gelap")))
        assertEquals("Wajah terlalu gelap", FaceVerificationMessages.processing(IllegalArgumentException("Terlalu gelap, tidak ditemukan")))
        assertEquals("Wajah gagal diproses", FaceVerificationMessages.processing(IllegalStateException()))
    }
}
