/*
 * The face guide drawn over the camera preview: the portrait frame of FaceCapturePolicy, outlined
 * in white while the face does not fit and in the success colour once perbaruiStatus(true) says it
 * does.
 */
package com.dorvozo.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat

class FaceGuideOverlay @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {
    var sesuai = false
        private set

    private val garis = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = context.dp(3).toFloat()
    }

    fun perbaruiStatus(cocok: Boolean) {
        if (sesuai == cocok) return
        sesuai = cocok
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val bingkai = FaceCapturePolicy.guideBounds(width.toFloat(), height.toFloat())
        if (!bingkai.isValid()) return
        garis.color = if (sesuai) {
            ContextCompat.getColor(context, R.color.ui_success)
        } else {
            ContextCompat.getColor(context, R.color.face_enrollment_outline)
        }
        canvas.drawOval(bingkai.left, bingkai.top, bingkai.right, bingkai.bottom, garis)
    }
}
