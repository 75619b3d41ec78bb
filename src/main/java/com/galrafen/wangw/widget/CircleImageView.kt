/*
 * Clips every draw to a circle centred in the view with a radius of half the shorter side. A
 * 100×60 view gets radius 30 at (50, 30), so the sides of a wide image are cut off; save and
 * restore keep the clip from reaching later drawing.
 */
package com.galrafen.wangw.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.util.AttributeSet
import android.widget.ImageView

/** An ImageView drawn inside the largest circle that fits it. */
class CircleImageView(context: Context, attrs: AttributeSet?) : ImageView(context, attrs) {

    private val circle = Path()

    override fun onDraw(canvas: Canvas) {
        circle.reset()
        circle.addCircle(width / 2f, height / 2f, minOf(width, height) / 2f, Path.Direction.CW)
        canvas.save()
        canvas.clipPath(circle)
        super.onDraw(canvas)
        canvas.restore()
    }
}
