/*
 * Stand-in for ML Kit's FaceDetector (com.google.mlkit:face-detection is not served). It is not a
 * detector: it measures the given image in a plain way so that test frames can drive the screens.
 * - The background is the median brightness of the image border. The face's rows are those where
 *   the pixels that differ from it number more than two fifths of the widest such row, so a narrower
 *   neck below the chin is left out; its columns are those where more than a quarter of the face's
 *   rows differ. Both are measured against the face itself, so the same face gives the same box
 *   whatever the photo's size or crop. No such region, or one smaller than minFaceSize of the image
 *   width, gives no face.
 * - Inside the box, the dark features (eyes, nose) are the pixels well below the face's median.
 *   Their centroid, left or right of the box centre, gives the yaw (up to 45 degrees, positive to
 *   the image's right); above or below the box's upper-middle gives the pitch.
 * - Each eye is open when its quarter of the box's upper band holds dark pixels; a band without
 *   them gives an open probability near 0.
 * The work runs on its own thread and answers through a real gms Task.
 */
package com.google.mlkit.vision.face

import android.graphics.Bitmap
import android.graphics.PointF
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import java.io.Closeable
import java.util.concurrent.Executors

class FaceDetector internal constructor(private val options: FaceDetectorOptions) : Closeable {
    private val executor = Executors.newSingleThreadExecutor()

    fun process(image: InputImage): Task<List<Face>> {
        val luma = lumaOf(image)
        return Tasks.call(executor) { detect(luma) }
    }

    override fun close() {
        executor.shutdown()
    }

    private class Luma(val width: Int, val height: Int, val values: IntArray) {
        operator fun get(x: Int, y: Int) = values[y * width + x]
    }

    private fun lumaOf(image: InputImage): Luma {
        image.bitmapInternal?.let { return lumaOf(it, image.rotationDegrees) }
        val media = image.mediaImage ?: throw IllegalArgumentException("Unsupported image")
        val plane = media.planes[0]
        val buffer = plane.buffer
        val w = media.width
        val h = media.height
        val raw = IntArray(w * h) { i ->
            buffer.get((i / w) * plane.rowStride + (i % w) * plane.pixelStride).toInt() and 0xFF
        }
        return rotate(Luma(w, h, raw), image.rotationDegrees)
    }

    private fun lumaOf(bitmap: Bitmap, rotation: Int): Luma {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val values = IntArray(pixels.size) {
            val p = pixels[it]
            (((p shr 16) and 0xFF) * 299 + ((p shr 8) and 0xFF) * 587 + (p and 0xFF) * 114) / 1000
        }
        return rotate(Luma(bitmap.width, bitmap.height, values), rotation)
    }

    private fun rotate(luma: Luma, degrees: Int): Luma {
        if (degrees % 360 == 0) return luma
        val upright = degrees == 90 || degrees == 270
        val w = if (upright) luma.height else luma.width
        val h = if (upright) luma.width else luma.height
        val out = IntArray(w * h)
        for (y in 0 until h) for (x in 0 until w) {
            out[y * w + x] = when (degrees) {
                90 -> luma[y, luma.height - 1 - x]
                180 -> luma[luma.width - 1 - x, luma.height - 1 - y]
                else -> luma[luma.width - 1 - y, x]
            }
        }
        return Luma(w, h, out)
    }

    private fun detect(luma: Luma): List<Face> {
        val border = ArrayList<Int>()
        for (x in 0 until luma.width) { border += luma[x, 0]; border += luma[x, luma.height - 1] }
        for (y in 0 until luma.height) { border += luma[0, y]; border += luma[luma.width - 1, y] }
        val background = median(border)
        fun differs(x: Int, y: Int) = kotlin.math.abs(luma[x, y] - background) > DIFFERENCE

        val rowCounts = IntArray(luma.height) { y -> (0 until luma.width).count { x -> differs(x, y) } }
        val widest = rowCounts.maxOrNull() ?: 0
        val rows = rowCounts.indices.filter { rowCounts[it] > widest * 2 / 5 }
        if (rows.isEmpty()) return emptyList()
        val faceRows = rows.first()..rows.last()
        val cols = (0 until luma.width).filter { x -> faceRows.count { y -> differs(x, y) } > (faceRows.last - faceRows.first + 1) / 4 }
        if (cols.isEmpty()) return emptyList()
        val box = Rect(cols.first(), rows.first(), cols.last() + 1, rows.last() + 1)
        if (box.width() < options.minFaceSize * luma.width) return emptyList()

        val inside = ArrayList<Int>()
        for (y in box.top until box.bottom) for (x in box.left until box.right) inside += luma[x, y]
        val skin = median(inside)
        fun dark(x: Int, y: Int) = luma[x, y] < skin - DIFFERENCE

        var sumX = 0.0
        var sumY = 0.0
        var count = 0
        for (y in box.top until box.bottom) for (x in box.left until box.right) {
            if (dark(x, y)) { sumX += x; sumY += y; count++ }
        }
        if (count == 0) return emptyList()
        val cx = sumX / count
        val cy = sumY / count
        val yaw = ((cx - box.exactCenterX()) / (box.width() / 2.0) * 45.0).coerceIn(-45.0, 45.0)
        val pitch = ((cy - (box.top + box.height() * 0.45)) / (box.height() / 2.0) * 45.0).coerceIn(-45.0, 45.0)

        val eyeTop = box.top + box.height() / 5
        val eyeBottom = box.top + box.height() / 2
        fun eyeOpen(left: Int, right: Int): Float {
            var darkCount = 0
            var total = 0
            for (y in eyeTop until eyeBottom) for (x in left until right) {
                total++
                if (dark(x, y)) darkCount++
            }
            return if (total == 0) 0f else (darkCount * 20f / total).coerceIn(0f, 1f)
        }
        val midX = box.centerX()
        val eyeY = (eyeTop + eyeBottom) / 2f
        val landmarks = listOf(
            FaceLandmark(FaceLandmark.LEFT_EYE, PointF((box.left + midX) / 2f, eyeY)),
            FaceLandmark(FaceLandmark.RIGHT_EYE, PointF((midX + box.right) / 2f, eyeY)),
            FaceLandmark(FaceLandmark.NOSE_BASE, PointF(cx.toFloat(), cy.toFloat()))
        )
        return listOf(
            Face(
                boundingBox = box,
                headEulerAngleX = pitch.toFloat(),
                headEulerAngleY = yaw.toFloat(),
                headEulerAngleZ = 0f,
                leftEyeOpenProbability = eyeOpen(box.left, midX),
                rightEyeOpenProbability = eyeOpen(midX, box.right),
                landmarks = landmarks
            )
        )
    }

    private fun median(values: List<Int>): Int = values.sorted()[values.size / 2]

    private companion object {
        const val DIFFERENCE = 40
    }
}
