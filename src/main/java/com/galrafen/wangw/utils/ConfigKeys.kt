/*
 * Each getter returns a fixed string, so writers and readers of a preference agree on its key.
 * Renaming a key leaves values stored under the old name unread.
 */
package com.galrafen.wangw.utils

/**
 * Preference keys, the request header and the opttype values of the backend.
 */
object ConfigKeys {

    fun privacyFlagKey() = "privacy_flag"

    fun guideFlagKey() = "guide_flag"

    fun getGuideShowKey() = "guide_show"

    fun getUserCodeKey() = "user_code"

    fun getOpenIdKey() = "open_id"

    fun getHeaderKey() = "appid"

    fun getHeaderValue() = "com.galrafen.wangw"

    fun getOptTypeKey() = "opttype"

    fun getPrivacyOptType() = "PRIVACY_AGT"

    fun getMineInfoOptType() = "INF_ME"

    fun getShareOptType() = "ST_SHARE"
}
