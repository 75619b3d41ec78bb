/*
 * The answer comes from the stored user code alone, with no call to the backend.
 */
package com.galrafen.wangw.utils

import com.galrafen.wangw.base.MyApplication

object SessionUtils {

    /** Signed in means a user code is stored. */
    fun isLoggedIn(): Boolean =
        "" != PreferenceUtils.getString(MyApplication.appContext, ConfigKeys.getUserCodeKey(), "")
}
