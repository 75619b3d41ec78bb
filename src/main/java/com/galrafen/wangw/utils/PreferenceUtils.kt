/*
 * Reads and writes one private preference file, "wangw". Writes use apply, so they return at once
 * and reach disk in the background, while later reads in the same process already see them.
 */
package com.galrafen.wangw.utils

import android.content.Context
import android.content.SharedPreferences

object PreferenceUtils {

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("wangw", Context.MODE_PRIVATE)

    fun getString(context: Context, key: String, def: String): String = prefs(context).getString(key, def) ?: def

    fun putString(context: Context, key: String, value: String) {
        prefs(context).edit().putString(key, value).apply()
    }

    fun getInt(context: Context, key: String, def: Int): Int = prefs(context).getInt(key, def)

    fun putInt(context: Context, key: String, value: Int) {
        prefs(context).edit().putInt(key, value).apply()
    }
}
