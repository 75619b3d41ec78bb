/* Stub: part of the com.app.hubert.guide replacement (see NewbieGuide.kt). */
package com.app.hubert.guide.model

class HighlightOptions private constructor(val relativeGuide: RelativeGuide?) {

    class Builder {
        private var relativeGuide: RelativeGuide? = null

        fun setRelativeGuide(relativeGuide: RelativeGuide) = apply { this.relativeGuide = relativeGuide }

        fun build() = HighlightOptions(relativeGuide)
    }
}
