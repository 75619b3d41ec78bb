/* Stub: part of the com.app.hubert.guide replacement (see NewbieGuide.kt). */
package com.app.hubert.guide.model

/** A layout shown beside the highlighted view, on the side that gravity names, padding away. */
class RelativeGuide(val layout: Int, val gravity: Int, val padding: Int)
