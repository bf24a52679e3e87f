/*
 * Shared look of the screens that are built in code: the palette from res/values/colors.xml, the
 * Inter typeface, rounded shapes and the styling of labels, inputs and buttons.
 */
package com.dorvozo.app

import android.app.Activity
import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

/** Converts density-independent pixels to pixels for this context's screen. */
fun Context.dp(nilai: Int): Int = (nilai * resources.displayMetrics.density).toInt()

object UiKit {
    var primary = 0; private set
    var primaryLight = 0; private set
    var primarySoft = 0; private set
    var text = 0; private set
    var muted = 0; private set
    var surface = 0; private set
    var screen = 0; private set
    var border = 0; private set
    private var dangerColor = 0

    /** Loads the palette; every screen calls it before building views. */
    fun prepare(activity: Activity) {
        fun warna(id: Int) = ContextCompat.getColor(activity, id)
        primary = warna(R.color.ui_primary)
        primaryLight = warna(R.color.ui_primary_light)
        primarySoft = warna(R.color.ui_primary_soft)
        text = warna(R.color.ui_text)
        muted = warna(R.color.ui_muted)
        surface = warna(R.color.ui_surface)
        screen = warna(R.color.ui_screen)
        border = warna(R.color.ui_border)
        dangerColor = warna(R.color.ui_danger)
        activity.window.decorView.setBackgroundColor(screen)
    }

    fun setContentView(activity: Activity, layout: Int) = activity.setContentView(layout)

    fun setContentView(activity: Activity, content: View) = activity.setContentView(content)

    fun typeface(context: Context, weight: Int = 400): Typeface {
        val inter = ResourcesCompat.getFont(context, R.font.inter) ?: Typeface.DEFAULT
        return Typeface.create(inter, if (weight >= 600) Typeface.BOLD else Typeface.NORMAL)
    }

    fun typeface(context: Context, bold: Boolean): Typeface = typeface(context, if (bold) 700 else 400)

    fun shape(context: Context, color: Int, radius: Int, stroke: Int? = null): GradientDrawable =
        GradientDrawable().apply {
            setColor(color)
            cornerRadius = context.dp(radius).toFloat()
            if (stroke != null) setStroke(context.dp(1), stroke)
        }

    fun <T : TextView> title(view: T): T = view.apply {
        typeface = UiKit.typeface(context, 700)
        setTextColor(UiKit.text)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f)
    }

    fun <T : TextView> body(view: T): T = view.apply {
        typeface = UiKit.typeface(context)
        setTextColor(muted)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
    }

    fun <T : EditText> input(view: T): T = view.apply {
        typeface = UiKit.typeface(context)
        setTextColor(UiKit.text)
        setHintTextColor(muted)
        background = shape(context, surface, 12, border)
        setPadding(context.dp(14), context.dp(12), context.dp(14), context.dp(12))
    }

    fun <T : TextView> primary(view: T): T = view.apply {
        typeface = UiKit.typeface(context, 600)
        isAllCaps = false
        setTextColor(surface)
        background = shape(context, UiKit.primary, 14)
    }

    fun <T : TextView> secondary(view: T): T = view.apply {
        typeface = UiKit.typeface(context, 600)
        isAllCaps = false
        setTextColor(primary)
        background = shape(context, primarySoft, 14)
    }

    fun <T : TextView> danger(view: T): T = view.apply {
        typeface = UiKit.typeface(context, 600)
        isAllCaps = false
        setTextColor(dangerColor)
        background = shape(context, surface, 14, dangerColor)
    }

    fun <T : View> card(view: T, color: Int): T = view.apply {
        background = shape(context, color, 18)
        if (this is TextView) setTextColor(UiKit.text)
    }

    /** Shows a view that may have been hidden, fading it in. */
    fun reveal(view: View) {
        view.visibility = View.VISIBLE
        view.alpha = 0f
        view.animate().alpha(1f).setDuration(200).start()
    }

    /**
     * True on short screens, where the camera instructions sit above the preview instead of over
     * it.
     */
    fun compactCameraInstructions(context: Context): Boolean =
        context.resources.configuration.screenHeightDp < 640
}
