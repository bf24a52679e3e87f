/*
 * Stand-in for TensorFlow Lite's Interpreter: the real one's native library (tensorflowlite_jni)
 * is built for Android only and does not load on the test JVM. It is not a model: it ignores the
 * model bytes and computes its outputs plainly from the input, with the shapes that ml/ reads.
 * - One input buffer of floats (the face embedding): output 0 is [rows][n] where every row is a
 *   fixed pseudo-random ±1 projection of the input minus its mean, so the same image gives the
 *   same vector and a different image a different one.
 * - An input of [1][h][w][3] floats (anti-spoofing): "Identity" holds, for 8 horizontal bands,
 *   1 - 4 x the band's brightness spread (clamped to 0..1) and "Identity_1" holds 1/8 each, so the
 *   score is high for a flat picture and low for one with contrast.
 */
package org.tensorflow.lite

import java.nio.ByteBuffer
import kotlin.math.sqrt

class Interpreter(model: ByteBuffer, options: Options? = null) : AutoCloseable {
    class Options {
        fun setNumThreads(numThreads: Int): Options = this
    }

    fun getOutputIndex(opName: String): Int = OUTPUTS.indexOf(opName).also {
        require(it >= 0) { "No output named $opName" }
    }

    fun runForMultipleInputsOutputs(inputs: Array<Any>, outputs: Map<Int, Any>) {
        when (val input = inputs[0]) {
            is ByteBuffer -> project(floatsOf(input), outputs.getValue(0))
            is Array<*> -> bands(input, outputs)
            else -> throw IllegalArgumentException("Unsupported input ${input.javaClass}")
        }
    }

    override fun close() = Unit

    private fun floatsOf(buffer: ByteBuffer): FloatArray {
        val floats = buffer.duplicate().order(buffer.order()).apply { rewind() }.asFloatBuffer()
        return FloatArray(floats.remaining()).also { floats.get(it) }
    }

    private fun project(values: FloatArray, output: Any) {
        val mean = values.average().toFloat()
        @Suppress("UNCHECKED_CAST")
        (output as Array<FloatArray>).forEach { row ->
            row.fill(0f)
            values.forEachIndexed { i, v ->
                // A fixed hash of (position, dimension) picks the sign.
                var h = i * 0x9E3779B1.toInt()
                for (d in row.indices) {
                    h = h xor (h shl 13); h = h xor (h ushr 17); h = h xor (h shl 5)
                    row[d] += if (h and 1 == 0) v - mean else mean - v
                }
            }
        }
    }

    private fun bands(input: Array<*>, outputs: Map<Int, Any>) {
        @Suppress("UNCHECKED_CAST")
        val image = input[0] as Array<Array<FloatArray>>
        val spread = FloatArray(8)
        for (band in 0 until 8) {
            val rows = image.slice(band * image.size / 8 until (band + 1) * image.size / 8)
            val luma = rows.flatMap { row -> row.map { (it[0] + it[1] + it[2]) / 3f } }
            val mean = luma.average()
            spread[band] = sqrt(luma.sumOf { (it - mean) * (it - mean) } / luma.size).toFloat()
        }
        @Suppress("UNCHECKED_CAST")
        (outputs.getValue(getOutputIndex("Identity")) as Array<FloatArray>)[0]
            .let { for (i in 0 until 8) it[i] = (1f - 4f * spread[i]).coerceIn(0f, 1f) }
        @Suppress("UNCHECKED_CAST")
        (outputs.getValue(getOutputIndex("Identity_1")) as Array<FloatArray>)[0].fill(1f / 8)
    }

    private companion object {
        val OUTPUTS = listOf("Identity", "Identity_1")
    }
}
