/*
 * Stores the application context in appContext when the process starts, before any screen runs,
 * and initialises xUtils; appContext is unset until then.
 */
package com.galrafen.wangw.base

import android.app.Application
import android.content.Context
import org.xutils.x

class MyApplication : Application() {

    companion object {
        lateinit var appContext: Context
    }

    override fun onCreate() {
        super.onCreate()
        appContext = this
        x.Ext.init(this)
    }
}
