/*
 * Turns a face photo into a 128-value embedding scaled to unit length, using a bundled TensorFlow
 * Lite model. prosesFoto decodes the file and waits up to 10 seconds for ML Kit to find exactly
 * one face. For enrollment it also runs FaceEnrollmentPhotoValidator with the given tahap. Every
 * photo then passes a relative face-size check and a brightness check before a padded square crop
 * is converted to a 112x112 channel-planar float buffer for the model. ambilVektorRataRata
 * averages several photos' embeddings into one unit vector. The interpreter and detector live
 * until close, after which no method may be called.
 */
package com.dorvozo.app.ml

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import com.dorvozo.app.FaceBounds
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetector
import com.google.mlkit.vision.face.FaceDetectorOptions
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import java.util.concurrent.TimeUnit
import kotlin.math.sqrt
import org.tensorflow.lite.Interpreter

class FaceEmbeddingExtractor(context: Context) : Closeable {

    private val interpreter: Interpreter

    private val pendeteksiWajah: FaceDetector

    init {
        val modelBuffer = bacaModel(context)
        interpreter = Interpreter(modelBuffer)

        val opsiDeteksi = FaceDetectorOptions.Builder()
            .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE)
            .setMinFaceSize(0.15f)
            .build()
        pendeteksiWajah = FaceDetection.getClient(opsiDeteksi)
    }

    /**
     * Verification path: skips pose and framing checks and measures brightness on the padded crop,
     * not on the tight face box.
     */
    fun ambilVektor(fileFoto: File): List<Float> = prosesFoto(fileFoto, null)

    /**
     * tahap is passed to FaceEnrollmentPhotoValidator, which may throw FaceEnrollmentPhotoRejected
     * before any embedding is computed.
     */
    fun ambilVektorPendaftaran(fileFoto: File, tahap: Int): List<Float> = prosesFoto(fileFoto, tahap)

    private fun prosesFoto(fileFoto: File, tahapPendaftaran: Int?): List<Float> {
        val bitmapAsli = FacePhotoDecoder.decode(fileFoto)

        val inputDeteksi = InputImage.fromBitmap(bitmapAsli, 0)
        // Throws TimeoutException after 10 seconds and refuses to run on the main thread.
        val hasilDeteksi = Tasks.await(pendeteksiWajah.process(inputDeteksi), 10, TimeUnit.SECONDS)
        Log.d("FacePhoto", "phase=embedding faces=${hasilDeteksi.size} image=${bitmapAsli.width}x${bitmapAsli.height} boxes=${hasilDeteksi.take(8).joinToString { "${it.boundingBox.width()}x${it.boundingBox.height()}" }}")

        if (hasilDeteksi.size != 1) throw IllegalArgumentException(if (hasilDeteksi.isEmpty()) "Wajah tidak ditemukan pada foto" else "Pastikan hanya ada satu wajah")
        val kotak = hasilDeteksi.first().boundingBox
        // Enrollment pose and framing checks run before the relative size check. An enrollment
        // photo can therefore fail on pose or on the validator's fixed 100-pixel minimum first.
        tahapPendaftaran?.let {
            val face = hasilDeteksi.single()
            FaceEnrollmentPhotoValidator.validate(
                frameWidth = bitmapAsli.width,
                frameHeight = bitmapAsli.height,
                face = FaceBounds(kotak.left.toFloat(), kotak.top.toFloat(), kotak.right.toFloat(), kotak.bottom.toFloat()),
                tahap = it,
                yaw = face.headEulerAngleY,
                pitch = face.headEulerAngleX,
                roll = face.headEulerAngleZ
            )
        }
        // The minimum face side is 15% of the shorter image side; a 1080x1920 photo needs a face
        // box at least 162 pixels wide and tall.
        val minimumUkuranWajah = minOf(bitmapAsli.width, bitmapAsli.height) * 0.15f
        if (kotak.width() < minimumUkuranWajah || kotak.height() < minimumUkuranWajah) {
            throw IllegalArgumentException("Wajah terlalu kecil. Dekatkan wajah ke kamera")
        }

        val wajahPotong = potongWajah(
            bitmapAsli = bitmapAsli,
            pusatX = kotak.centerX(),
            pusatY = kotak.centerY(),
            lebarWajah = kotak.width(),
            tinggiWajah = kotak.height()
        )
        // Enrollment measures brightness on the tight face box only. left and top are clamped into
        // the image, and right and bottom are clamped so width and height are at least 1. For
        // example, a box with left -20 starts at 0.
        if (tahapPendaftaran != null) {
            val left = kotak.left.coerceIn(0, bitmapAsli.width - 1)
            val top = kotak.top.coerceIn(0, bitmapAsli.height - 1)
            val faceCrop = Bitmap.createBitmap(
                bitmapAsli, left, top,
                kotak.right.coerceIn(left + 1, bitmapAsli.width) - left,
                kotak.bottom.coerceIn(top + 1, bitmapAsli.height) - top
            )
            try {
                periksaPencahayaan(faceCrop)
            } finally {
                // Bitmap.createBitmap can return the source itself when the region covers the
                // whole image, so the identity check keeps bitmapAsli from being recycled.
                if (faceCrop !== bitmapAsli) faceCrop.recycle()
            }
        } else {
            periksaPencahayaan(wajahPotong)
        }

        // Both model inputs are built from the same crop, so the two buffers hold identical data.
        val inputBiasa = buatInput(wajahPotong)
        val inputKedua = buatInput(wajahPotong)
        // The output has two rows of 128 floats; only row 0 is normalized and returned.
        val output = Array(2) { FloatArray(128) }

        interpreter.runForMultipleInputsOutputs(
            arrayOf<Any>(inputBiasa, inputKedua),
            mutableMapOf<Int, Any>().apply { put(0, output) }
        )
        return normalisasi(output[0])
    }

    /**
     * The side is 1.45 times the longer face side, capped at the shorter image side. For example,
     * a 200x260 face gives 377; centered at (540, 800), the crop starts at (352, 612) and is
     * clamped to stay inside the image.
     */
    private fun potongWajah(bitmapAsli: Bitmap, pusatX: Int, pusatY: Int, lebarWajah: Int, tinggiWajah: Int): Bitmap {
        val sisi = (maxOf(lebarWajah, tinggiWajah) * 1.45f).toInt()
            .coerceAtMost(minOf(bitmapAsli.width, bitmapAsli.height))
            .coerceAtLeast(1)
        val mulai_x = (pusatX - sisi / 2).coerceIn(0, bitmapAsli.width - sisi)
        val mulai_y = (pusatY - sisi / 2).coerceIn(0, bitmapAsli.height - sisi)
        return Bitmap.createBitmap(bitmapAsli, mulai_x, mulai_y, sisi, sisi)
    }

    private fun periksaPencahayaan(bitmap: Bitmap) {
        // Downscaling to 64x64 averages a fixed 4096 samples whatever the input size. The integer
        // luma sum is at most 255*4096=1,044,480, which fits in Int.
        val contoh = Bitmap.createScaledBitmap(bitmap, 64, 64, true)
        val pixels = IntArray(64 * 64)
        contoh.getPixels(pixels, 0, 64, 0, 0, 64, 64)
        var total = 0
        pixels.forEach { val r = (it shr 16) and 0xFF; val g = (it shr 8) and 0xFF; val b = it and 0xFF; total += (r * 299 + g * 587 + b * 114) / 1000 }
        val rataRata = total.toDouble() / pixels.size
        // The range is inclusive: a mean of 30 fails as too dark, 230 fails as too bright, and 40
        // or 225 pass.
        if (rataRata !in 40.0..225.0) {
            throw IllegalArgumentException(if (rataRata < 40) "Wajah terlalu gelap" else "Wajah terlalu terang")
        }
    }

    /**
     * Center-crops to a square, which is already the case for potongWajah output. It then scales
     * to 112x112 and writes all red values, then all green, then all blue, each in 0..1, for
     * 150,528 bytes in total.
     */
    private fun buatInput(bitmapAsli: Bitmap): ByteBuffer {
        val persegi = Bitmap.createBitmap(
            bitmapAsli, (bitmapAsli.width - minOf(bitmapAsli.width, bitmapAsli.height)) / 2, (bitmapAsli.height - minOf(bitmapAsli.width, bitmapAsli.height)) / 2,
            minOf(bitmapAsli.width, bitmapAsli.height), minOf(bitmapAsli.width, bitmapAsli.height)
        )
        val diubahUkuran = Bitmap.createScaledBitmap(persegi, 112, 112, true)

        val buffer = ByteBuffer.allocateDirect(1 * 112 * 112 * 3 * Float.SIZE_BYTES)
        // Native byte order is needed for the interpreter to read the direct buffer's floats
        // correctly.
        buffer.order(ByteOrder.nativeOrder())

        for (y in 0 until 112) {
            for (x in 0 until 112) {
                val pixel = diubahUkuran.getPixel(x, y)
                buffer.putFloat((pixel shr 16 and 0xFF) / 255.0f)
            }
        }
        for (y in 0 until 112) {
            for (x in 0 until 112) {
                val pixel = diubahUkuran.getPixel(x, y)
                buffer.putFloat((pixel shr 8 and 0xFF) / 255.0f)
            }
        }
        for (y in 0 until 112) {
            for (x in 0 until 112) {
                val pixel = diubahUkuran.getPixel(x, y)
                buffer.putFloat((pixel and 0xFF) / 255.0f)
            }
        }
        // Resets the position to 0 so the interpreter reads the buffer from its start.
        buffer.rewind()
        return buffer
    }
    /**
     * Each file goes through ambilVektor with no enrollment checks, and the first failing photo
     * aborts the whole call. The unit vectors are averaged and then rescaled to unit length.
     * Dividing by the count does not change direction, so the result equals the normalized sum.
     */
    fun ambilVektorRataRata(fileFoto: List<File>): List<Float> {
        if (fileFoto.isEmpty()) throw IllegalArgumentException("Sampel wajah kosong")
        val jumlah = FloatArray(128)
        fileFoto.forEach { file ->
            val vektor = ambilVektor(file)
            if (vektor.size != 128) throw IllegalArgumentException("Ukuran vektor wajah tidak sesuai")
            // If the summed vectors cancel, for example two exactly opposite embeddings,
            // normalisasi below throws "Vektor wajah kosong".
            for (i in 0 until 128) jumlah[i] += vektor[i]
        }
        val faktor = fileFoto.size.toFloat()
        for (i in 0 until 128) jumlah[i] /= faktor
        return normalisasi(jumlah)
    }

    private fun normalisasi(vektor: FloatArray): List<Float> {
        val magnitude = sqrt(vektor.sumOf { (it * it).toDouble() }).toFloat()
        // The negated comparison also rejects NaN magnitudes, not just zero.
        if (!(magnitude > 0f)) throw IllegalArgumentException("Vektor wajah kosong")
        return List(vektor.size) { vektor[it] / magnitude }
    }

    private fun bacaModel(context: Context): MappedByteBuffer {
        return context.assets.openFd("mobile_face_net.tflite").use { deskripsiAset ->
            val stream = FileInputStream(deskripsiAset.fileDescriptor)
            stream.channel.use {
                // The mapped buffer stays usable after the channel and the descriptor are closed.
                it.map(FileChannel.MapMode.READ_ONLY, deskripsiAset.startOffset, deskripsiAset.declaredLength)
            }
        }
    }

    /**
     * The detector is closed before the interpreter, and neither may be used afterward.
     */
    override fun close() {
        pendeteksiWajah.close()
        interpreter.close()
    }
}
