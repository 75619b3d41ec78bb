/* Stub: part of the com.app.hubert.guide replacement (see NewbieGuide.kt). */
package com.app.hubert.guide.listener

import com.app.hubert.guide.core.Controller

interface OnGuideChangedListener {
    fun onShowed(controller: Controller)

    fun onRemoved(controller: Controller)
}
