/*
 * Turns a thrown error into a short Indonesian message for the user. It walks the error and its
 * cause chain. Exception types are checked first, in a fixed order: model output, then liveness,
 * then timeout. After that it looks for substrings in all the messages joined together, and the
 * first match wins. Anything unmatched gets a generic fallback.
 */
package com.dorvozo.app

import java.util.Locale
import java.util.concurrent.TimeoutException

object FaceVerificationMessages {
    fun processing(error: Throwable): String {
        // Rantai penyebab kesalahan, dari kesalahan luar hingga akar penyebabnya.
        val chain = generateSequence(error) { it.cause }.toList()
        // Null messages are skipped, and lowercasing with Locale.ROOT keeps the matching
        // independent of the device locale.
        val text = chain.mapNotNull { it.message }.joinToString(" ").lowercase(Locale.ROOT)

        // Order matters here. For example, a TimeoutException caused by InvalidFaceModelOutput
        // still gets the model message.
        if (chain.any { it is InvalidFaceModelOutput }) {
            return "Model wajah gagal dijalankan. Coba lagi."
        }
        if (chain.any { it is FaceLivenessUnconfirmed } ||
            "belum terbaca dengan baik" in text ||
            "replay" in text ||
            "foto atau" in text
        ) {
            return "Keaslian wajah belum terbaca. Gunakan cahaya dari depan dan coba lagi."
        }
        if (chain.any { it is TimeoutException }) {
            return "Pemrosesan wajah terlalu lama. Coba lagi."
        }
        // Branches are tried top to bottom, so text containing both "terlalu gelap" and "tidak
        // ditemukan" yields the darkness message.
        return when {
            "terlalu gelap" in text -> "Wajah terlalu gelap"
            "terlalu terang" in text -> "Wajah terlalu terang"
            "terlalu kecil" in text -> "Dekatkan wajah ke kamera"
            "hanya satu wajah" in text || "hanya ada satu wajah" in text -> "Pastikan hanya satu wajah"
            "tidak ditemukan" in text -> "Wajah tidak terdeteksi"
            "tidak dapat dibaca" in text -> "Foto gagal dibaca. Coba lagi."
            else -> "Wajah gagal diproses"
        }
    }
}
