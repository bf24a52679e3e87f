/*
 * Rejects an enrollment photo by throwing FaceEnrollmentPhotoRejected with the first issue found.
 * Checks run in this order: the pose for the given tahap, then a fixed 100-pixel minimum face
 * width and height, then framing against guide bounds derived from the frame size.
 */
package com.dorvozo.app.ml

import com.dorvozo.app.FaceBounds
import com.dorvozo.app.FaceCapturePolicy
import com.dorvozo.app.FaceEnrollmentPhotoRejected

internal object FaceEnrollmentPhotoValidator {
    fun validate(frameWidth: Int, frameHeight: Int, face: FaceBounds, tahap: Int, yaw: Float, pitch: Float, roll: Float) {
        FaceCapturePolicy.poseIssue(tahap, yaw, pitch, roll)?.let { throw FaceEnrollmentPhotoRejected(it) }
        // The 100-pixel limit is absolute frame pixels, so a 90-pixel-wide face fails even in a
        // small frame where it fills most of the image.
        if (face.width < 100f || face.height < 100f) throw FaceEnrollmentPhotoRejected("Wajah pada foto terlalu kecil. Dekatkan wajah ke bingkai.")
        FaceCapturePolicy.framingIssue(face, FaceCapturePolicy.guideBounds(frameWidth.toFloat(), frameHeight.toFloat()), frameWidth.toFloat(), frameHeight.toFloat())?.let { throw FaceEnrollmentPhotoRejected(it) }
    }
}
