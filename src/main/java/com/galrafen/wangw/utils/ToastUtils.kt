/*
 * Shows short toasts through the application context, so any class can raise one without an
 * activity. Links are opened in QQ through ActivityRouter.startApp, which shows a toast when QQ is
 * missing.
 */
package com.galrafen.wangw.utils

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import com.galrafen.wangw.base.MyApplication

object ToastUtils {

    fun show(msg: String) {
        Toast.makeText(MyApplication.appContext, msg, Toast.LENGTH_SHORT).show()
    }

    fun showNotLoggedIn() {
        show("您还未登录，请先登录")
    }

    /** Opens the link in QQ. */
    fun openQq(activity: Activity?, url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage("com.tencent.mobileqq")
        ActivityRouter.getInstance().startApp(activity, intent, "您还未安装QQ")
    }
}
