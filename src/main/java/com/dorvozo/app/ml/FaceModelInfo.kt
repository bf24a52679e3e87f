/*
 * Describes the two face models shipped in the assets (their sizes), for the diagnosis log line
 * that the enrollment screen writes.
 */
package com.dorvozo.app.ml

import android.content.Context
import java.io.Closeable

class FaceModelInfo(private val context: Context) : Closeable {
    fun info(): String = MODELS.joinToString(", ") { nama ->
        val ukuran = runCatching { context.assets.openFd(nama).use { it.length } }.getOrDefault(-1L)
        "$nama=${if (ukuran >= 0) "$ukuran byte" else "tidak ada"}"
    }

    override fun close() = Unit

    private companion object {
        val MODELS = listOf("mobile_face_net.tflite", "FaceAntiSpoofing.tflite")
    }
}
