/*
 * The three head movements that start an enrollment: front (stage 1), left (stage 2) and right
 * (stage 3). A movement is accepted when the yaw suits its stage; after the third, complete is
 * true and the photos that follow are taken facing front.
 */
package com.dorvozo.app

class FaceEnrollmentMotion {
    var stage = 1
        private set
    var complete = false
        private set

    fun reset() {
        stage = 1
        complete = false
    }

    /** The pose message for the current step, or null; once complete, the front pose is asked. */
    fun poseIssue(yaw: Float, pitch: Float, roll: Float): String? =
        FaceCapturePolicy.poseIssue(if (complete) 1 else stage, yaw, pitch, roll)

    /** Advances to the next movement when the yaw suits the current one. */
    fun accept(yaw: Float): Boolean {
        if (complete || FaceCapturePolicy.poseIssue(stage, yaw, 0f, 0f) != null) return false
        if (stage == 3) complete = true else stage++
        return true
    }
}
