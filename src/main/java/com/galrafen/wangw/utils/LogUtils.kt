/*
 * Writes every message at info level to the Android log under the given tag.
 */
package com.galrafen.wangw.utils

import android.util.Log

object LogUtils {

    fun log(tag: String, msg: String) {
        Log.i(tag, msg)
    }
}
