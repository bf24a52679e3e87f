/*
 * Mean brightness (0-255) of the face box in a camera frame, read from the Y plane. The box is
 * given in the upright image, so it is turned back by the frame's rotation before the plane is
 * read. Null when the box holds no pixel of the frame.
 */
package com.dorvozo.app

import java.nio.ByteBuffer

internal object FaceFrameLuma {
    fun mean(
        plane: ByteBuffer,
        rowStride: Int,
        pixelStride: Int,
        width: Int,
        height: Int,
        rotationDegrees: Int,
        box: FaceBounds
    ): Double? {
        if (!box.isValid() || width <= 0 || height <= 0) return null
        val tegak = rotationDegrees == 90 || rotationDegrees == 270
        val lebarTegak = if (tegak) height else width
        val tinggiTegak = if (tegak) width else height
        val kiri = box.left.toInt().coerceIn(0, lebarTegak)
        val kanan = box.right.toInt().coerceIn(0, lebarTegak)
        val atas = box.top.toInt().coerceIn(0, tinggiTegak)
        val bawah = box.bottom.toInt().coerceIn(0, tinggiTegak)
        if (kanan <= kiri || bawah <= atas) return null
        var jumlah = 0L
        var banyak = 0
        // Every second pixel each way is enough for a mean.
        for (y in atas until bawah step 2) {
            for (x in kiri until kanan step 2) {
                val (sx, sy) = when (rotationDegrees) {
                    90 -> y to (height - 1 - x)
                    180 -> (width - 1 - x) to (height - 1 - y)
                    270 -> (width - 1 - y) to x
                    else -> x to y
                }
                val indeks = sy * rowStride + sx * pixelStride
                if (indeks < 0 || indeks >= plane.limit()) continue
                jumlah += plane.get(indeks).toInt() and 0xFF
                banyak++
            }
        }
        return if (banyak == 0) null else jumlah.toDouble() / banyak
    }
}
