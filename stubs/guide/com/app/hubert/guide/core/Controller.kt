/* Stub: part of the com.app.hubert.guide replacement (see NewbieGuide.kt). */
package com.app.hubert.guide.core

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.app.hubert.guide.NewbieGuide
import com.app.hubert.guide.model.GuidePage

/**
 * Shows the pages of a guide one after another over the whole window, each time the label has
 * been shown fewer times than its count (remembered in SharedPreferences).
 */
class Controller(private val builder: NewbieGuide.Builder) {

    private val activity = builder.fragment.requireActivity()
    private val prefs = activity.getSharedPreferences("NewbieGuide", Context.MODE_PRIVATE)
    private var index = 0
    private var current: View? = null

    fun show() {
        // The stub uses an empty label as an ordinary preferences key and still shows the guide,
        // whereas the library's builder throws IllegalArgumentException when no label was set.
        val shown = prefs.getInt(builder.label, 0)
        if (shown >= builder.showCounts || builder.pages.isEmpty()) return
        prefs.edit().putInt(builder.label, shown + 1).apply()
        showPage()
        builder.listener?.onShowed(this)
    }

    private fun showPage() {
        val page = builder.pages[index]
        val layout = GuideLayout(activity, page)
        if (page.everywhereCancelable) layout.setOnClickListener { remove() }
        (activity.window.decorView as ViewGroup).addView(layout, ViewGroup.LayoutParams(-1, -1))
        page.enterAnimation?.let { layout.startAnimation(it) }
        current = layout
    }

    /** Takes the page that shows away after its exit animation, then shows the next or ends. */
    fun remove() {
        val layout = current ?: return
        current = null
        val exit = builder.pages[index].exitAnimation
        exit?.let { layout.startAnimation(it) }
        layout.postDelayed({
            (layout.parent as? ViewGroup)?.removeView(layout)
            if (++index < builder.pages.size) showPage() else builder.listener?.onRemoved(this)
        }, exit?.duration ?: 0)
    }

    /** The page's colour over everything but the highlighted views, and their guide layouts. */
    private class GuideLayout(context: Context, private val page: GuidePage) : FrameLayout(context) {

        private val clear = Paint().apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR) }
        private val guides = page.highlights.map { (_, options) ->
            options.relativeGuide?.let { LayoutInflater.from(context).inflate(it.layout, this, false).also(::addView) }
        }

        init {
            setWillNotDraw(false)
        }

        private fun rectOf(view: View): Rect {
            val at = IntArray(2).also { view.getLocationInWindow(it) }
            val me = IntArray(2).also { getLocationInWindow(it) }
            val left = at[0] - me[0]
            val top = at[1] - me[1]
            return Rect(left, top, left + view.width, top + view.height)
        }

        override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
            super.onLayout(changed, l, t, r, b)
            page.highlights.forEachIndexed { i, (view, options) ->
                val guide = guides[i] ?: return@forEachIndexed
                val relative = options.relativeGuide!!
                val rect = rectOf(view)
                val w = guide.measuredWidth
                val h = guide.measuredHeight
                val p = relative.padding
                val (x, y) = when (relative.gravity) {
                    Gravity.TOP -> rect.left to rect.top - h - p
                    Gravity.LEFT -> rect.left - w - p to rect.top
                    Gravity.RIGHT -> rect.right + p to rect.top
                    else -> rect.left to rect.bottom + p
                }
                guide.layout(x, y, x + w, y + h)
            }
        }

        override fun dispatchDraw(canvas: Canvas) {
            val layer = canvas.saveLayer(0f, 0f, width.toFloat(), height.toFloat(), null)
            canvas.drawColor(page.backgroundColor)
            page.highlights.forEach { (view, _) -> canvas.drawRect(rectOf(view), clear) }
            canvas.restoreToCount(layer)
            super.dispatchDraw(canvas)
        }
    }
}
