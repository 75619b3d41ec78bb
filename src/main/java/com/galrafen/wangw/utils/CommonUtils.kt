/*
 * Reads the stored open id, which is empty when none is stored, and form-encodes URL values in
 * UTF-8, so "a b" becomes "a+b".
 */
package com.galrafen.wangw.utils

import com.galrafen.wangw.base.MyApplication
import java.net.URLEncoder

object CommonUtils {

    fun getOpenId(): String = PreferenceUtils.getString(MyApplication.appContext, ConfigKeys.getOpenIdKey(), "")

    fun encodeUrlParam(value: String): String = URLEncoder.encode(value, "UTF-8")
}
