/*
 * Base for the app's fragments. requireView throws IllegalStateException instead of returning null
 * whenever the fragment has no view, before it is created or after it is destroyed.
 */
package com.galrafen.wangw.base

import android.support.v4.app.Fragment
import android.view.View
import com.galrafen.wangw.utils.LogUtils

open class BaseFragment : Fragment() {

    /** support-fragment 28.0.0 has no requireView(). */
    fun requireView(): View = view ?: throw IllegalStateException("Fragment $this has no view")

    fun mPrint(fragment: Fragment, tag: String, msg: String) {
        LogUtils.log(tag, msg)
    }
}
