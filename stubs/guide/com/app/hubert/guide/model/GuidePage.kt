/* Stub: part of the com.app.hubert.guide replacement (see NewbieGuide.kt). */
package com.app.hubert.guide.model

import android.view.View
import android.view.animation.Animation

class GuidePage private constructor() {

    companion object {
        fun newInstance() = GuidePage()
    }

    val highlights = ArrayList<Pair<View, HighlightOptions>>()
    var backgroundColor = 0xB0000000.toInt()
        private set
    var enterAnimation: Animation? = null
        private set
    var exitAnimation: Animation? = null
        private set
    var everywhereCancelable = true
        private set

    fun addHighLight(view: View, options: HighlightOptions) = apply { highlights.add(view to options) }

    fun setBackgroundColor(color: Int) = apply { backgroundColor = color }

    fun setEnterAnimation(animation: Animation) = apply { enterAnimation = animation }

    fun setExitAnimation(animation: Animation) = apply { exitAnimation = animation }

    fun setEverywhereCancelable(cancelable: Boolean) = apply { everywhereCancelable = cancelable }
}
