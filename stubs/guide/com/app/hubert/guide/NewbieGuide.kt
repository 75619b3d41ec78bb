/*
 * Stub: a small working replacement for the guide-overlay library com.app.hubert.guide
 * (NewbieGuide), which no registry here serves. Only the members this app calls.
 */
package com.app.hubert.guide

import android.support.v4.app.Fragment
import com.app.hubert.guide.core.Controller
import com.app.hubert.guide.listener.OnGuideChangedListener
import com.app.hubert.guide.model.GuidePage

object NewbieGuide {

    fun with(fragment: Fragment) = Builder(fragment)

    class Builder(val fragment: Fragment) {
        var label = ""
            private set
        var listener: OnGuideChangedListener? = null
            private set
        var showCounts = 1
            private set
        val pages = ArrayList<GuidePage>()

        fun setLabel(label: String) = apply { this.label = label }

        fun setOnGuideChangedListener(listener: OnGuideChangedListener) = apply { this.listener = listener }

        fun addGuidePage(page: GuidePage) = apply { pages.add(page) }

        /** How many times in all, across starts, the guide of this label is shown. */
        fun setShowCounts(count: Int) = apply { showCounts = count }

        fun show() = Controller(this).apply { show() }
    }
}
