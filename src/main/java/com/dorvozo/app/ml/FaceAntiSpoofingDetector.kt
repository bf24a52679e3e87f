/*
 * Scores one face photo with a bundled TensorFlow Lite model and returns a single float for
 * callers to compare against AMBANG_SERANGAN. The constructor memory-maps the model from assets
 * into a four-thread interpreter and creates an ML Kit face detector. skorSerangan decodes the
 * photo and requires exactly one detected face. It crops a square around that face, scales it to
 * 256x256 and feeds normalized RGB floats to the model. It then folds the two named outputs into
 * one score. close releases both the detector and the interpreter, so no call may follow it.
 */
package com.dorvozo.app.ml

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetector
import com.google.mlkit.vision.face.FaceDetectorOptions
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import org.tensorflow.lite.Interpreter

class FaceAntiSpoofingDetector(context: Context) : Closeable {
    private val interpreter: Interpreter
    private val detector: FaceDetector

    init {
        interpreter = Interpreter(
            bacaModel(context),
            Interpreter.Options().apply { setNumThreads(4) }
        )
        detector = FaceDetection.getClient(
            FaceDetectorOptions.Builder()
                .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE)
                .setMinFaceSize(0.15f)
                .build()
        )
    }

    /**
     * Blocks the calling thread on ML Kit for up to 8 seconds, and Tasks.await refuses to run on
     * the main thread, so callers must use a worker thread.
     */
    fun skorSerangan(fileFoto: File): Float {
        val bitmap = FacePhotoDecoder.decode(
            fileFoto,
            "Foto wajah tidak dapat dibaca untuk pemeriksaan anti-spoofing"
        )
        val faces = Tasks.await(
            detector.process(InputImage.fromBitmap(bitmap, 0)),
            8L,
            TimeUnit.SECONDS
        )
        Log.d(
            "FacePhoto",
            "phase=anti-spoof faces=${faces.size} image=${bitmap.width}x${bitmap.height} boxes=${
                faces.take(8).joinToString { "${it.boundingBox.width()}x${it.boundingBox.height()}" }
            }"
        )
        // Zero faces and two or more faces are rejected with different messages, so the crop below
        // always has exactly one box.
        if (faces.size != 1) throw IllegalArgumentException(
            if (faces.isEmpty()) "Wajah tidak ditemukan untuk pemeriksaan anti-spoofing"
            else "Pastikan hanya satu wajah terlihat"
        )
        val bounds = faces.single().boundingBox
        // The square side is the longer box side, capped at the shorter image side and at least 1.
        // For example, a 300x400 box in a 1080x1920 photo gives side 400.
        val size = maxOf(bounds.width(), bounds.height())
            .coerceAtMost(minOf(bitmap.width, bitmap.height))
            .coerceAtLeast(1)
        // Clamping shifts the square back inside the image rather than shrinking it. With side 400
        // and centerX 100, left becomes 0 instead of -100; with centerX 1000, left is capped at
        // 1080-400=680.
        val left = (bounds.centerX() - size / 2).coerceIn(0, bitmap.width - size)
        val top = (bounds.centerY() - size / 2).coerceIn(0, bitmap.height - size)
        val crop = Bitmap.createBitmap(bitmap, left, top, size, size)
        val scaled = Bitmap.createScaledBitmap(crop, INPUT_SIZE, INPUT_SIZE, true)
        // The input tensor is [1][256][256][3] with channels in R, G, B order and values in 0..1.
        // The ARGB alpha byte is dropped.
        val input = Array(1) { Array(INPUT_SIZE) { Array(INPUT_SIZE) { FloatArray(3) } } }
        val pixels = IntArray(INPUT_SIZE * INPUT_SIZE)
        scaled.getPixels(pixels, 0, INPUT_SIZE, 0, 0, INPUT_SIZE, INPUT_SIZE)
        for (y in 0 until INPUT_SIZE) for (x in 0 until INPUT_SIZE) {
            val pixel = pixels[y * INPUT_SIZE + x]
            input[0][y][x][0] = ((pixel shr 16) and 0xFF) / 255f
            input[0][y][x][1] = ((pixel shr 8) and 0xFF) / 255f
            input[0][y][x][2] = (pixel and 0xFF) / 255f
        }
        val classScores = Array(1) { FloatArray(8) }
        val leafs = Array(1) { FloatArray(8) }
        // Outputs are bound by tensor name, not by position, so a model whose output order differs
        // still fills classScores and leafs correctly. Each output holds 8 floats.
        interpreter.runForMultipleInputsOutputs(
            arrayOf<Any>(input),
            mutableMapOf<Int, Any>(
                interpreter.getOutputIndex("Identity") to classScores,
                interpreter.getOutputIndex("Identity_1") to leafs
            )
        )
        // Attack score: sum of |Identity| weighted by Identity_1
        return (0 until 8).sumOf { (abs(classScores[0][it]) * leafs[0][it]).toDouble() }.toFloat()
    }

    /**
     * Maps only the asset's byte range read-only. The mapping stays valid after the channel and
     * descriptor are closed. openFd needs the asset stored uncompressed in the package.
     */
    private fun bacaModel(context: Context): MappedByteBuffer = context.assets.openFd(MODEL_NAME).use { descriptor ->
        FileInputStream(descriptor.fileDescriptor).channel.use { channel ->
            channel.map(
                FileChannel.MapMode.READ_ONLY,
                descriptor.startOffset,
                descriptor.declaredLength
            )
        }
    }

    /**
     * Closing here invalidates the instance; a later skorSerangan call would use a closed detector
     * and interpreter.
     */
    override fun close() {
        detector.close(); interpreter.close()
    }

    companion object {
        private const val MODEL_NAME = "FaceAntiSpoofing.tflite"
        /**
         * Must match the model's input height and width; the crop is resized to this size.
         */
        private const val INPUT_SIZE = 256
        /**
         * Public so callers can apply one shared cut-off to the value skorSerangan returns.
         */
        const val AMBANG_SERANGAN = 0.55f
    }
}
