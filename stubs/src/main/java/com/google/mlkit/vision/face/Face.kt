/*
 * Stand-in for ML Kit's Face (com.google.mlkit:face-detection is not served): what the stand-in
 * detector measured for one face.
 */
package com.google.mlkit.vision.face

import android.graphics.Rect

class Face(
    val boundingBox: Rect,
    val headEulerAngleX: Float,
    val headEulerAngleY: Float,
    val headEulerAngleZ: Float,
    val leftEyeOpenProbability: Float?,
    val rightEyeOpenProbability: Float?,
    private val landmarks: List<FaceLandmark>
) {
    fun getLandmark(type: Int): FaceLandmark? = landmarks.firstOrNull { it.landmarkType == type }
}
