/*
 * Reads a captured JPEG into an upright Bitmap, turning it by the EXIF orientation that the camera
 * wrote. A file that cannot be decoded throws IllegalArgumentException with the given message.
 */
package com.dorvozo.app.ml

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import java.io.File

object FacePhotoDecoder {
    fun decode(file: File, message: String = "Foto wajah tidak dapat dibaca"): Bitmap {
        val bitmap = BitmapFactory.decodeFile(file.absolutePath)
            ?: throw IllegalArgumentException(message)
        val derajat = runCatching {
            when (ExifInterface(file.absolutePath).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }
        }.getOrDefault(0f)
        if (derajat == 0f) return bitmap
        val putar = Matrix().apply { postRotate(derajat) }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, putar, true)
    }
}
