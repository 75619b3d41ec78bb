/*
 * One shared router for starting screens. Moves to the app's own screens finish the caller, except
 * openMainTab. openUrl, openAppStore, the share helpers and QQ links all go through startApp,
 * which starts an intent only if some installed activity accepts it and otherwise shows the given
 * message as a toast.
 */
package com.galrafen.wangw.utils

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.galrafen.wangw.activity.guide.GuideActivity
import com.galrafen.wangw.activity.main.MainActivity

class ActivityRouter private constructor() {

    companion object {
        private val instance = ActivityRouter()

        fun getInstance() = instance
    }

    /** The main screen; the welcome screen is left behind. */
    fun toMain(activity: Activity) {
        activity.startActivity(Intent(activity, MainActivity::class.java))
        activity.finish()
    }

    /** The main screen on its home tab. */
    fun toHome(activity: Activity) {
        // Because clearTop is passed, a MainActivity already in the task gets this intent through
        // onNewIntent with tab "0", rather than a new copy being stacked.
        openMainTab(activity, "0", true)
        activity.finish()
    }

    fun toGuide(activity: Activity) {
        activity.startActivity(Intent(activity, GuideActivity::class.java))
        activity.finish()
    }

    /** Brings the main screen up on the given tab; clearTop drops the screens above it. */
    fun openMainTab(activity: Activity?, tab: String, clearTop: Boolean) {
        // With no activity there is nothing to start from, so the call does nothing.
        activity ?: return
        val intent = Intent(activity, MainActivity::class.java).putExtra(MainActivity.EXTRA_TAB, tab)
        if (clearTop) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        activity.startActivity(intent)
    }

    /**
     * Only "fxst" is known, and it opens tab "3"; any other page value is ignored.
     */
    fun openPage(activity: Activity, page: String) {
        when (page) {
            "fxst" -> openMainTab(activity, "3", true)
        }
    }

    /** Hands the link to the system. */
    fun openUrl(activity: Activity?, url: String?) {
        startApp(activity, Intent(Intent.ACTION_VIEW, Uri.parse(url ?: "")), "没有可以打开该链接的应用")
    }

    fun openAppStore(activity: Activity?) {
        activity ?: return
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${activity.packageName}"))
        startApp(activity, intent, "您还未安装应用市场")
    }

    /** Starts another app's screen, or says that none is installed. */
    fun startApp(activity: Activity?, intent: Intent, missing: String) {
        activity ?: return
        // resolveActivity returns null when no installed activity matches, so startActivity is
        // never reached for an intent that would throw ActivityNotFoundException.
        if (intent.resolveActivity(activity.packageManager) != null) {
            activity.startActivity(intent)
        } else {
            ToastUtils.show(missing)
        }
    }
}
