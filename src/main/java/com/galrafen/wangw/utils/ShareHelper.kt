/*
 * Builds share intents and hands each one to ActivityRouter.startApp, so a missing target app ends
 * in a toast. share sends a single plain-text message and picks its target by type. shareImageWX
 * first has Glide download the image to a file, then exposes that file through the app's
 * FileProvider and sends it as an image stream.
 */
package com.galrafen.wangw.utils

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.support.v4.content.FileProvider
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.galrafen.wangw.base.BaseActivity
import java.io.File

/**
 * Shares to WeChat ("weixin"), Moments ("weixintmline") and QQ ("qq") by handing an intent to
 * their apps. The flag is taken as the callers give it; this helper has one way of sharing.
 */
class ShareHelper(private val context: Context?, private val activity: BaseActivity, flag: Boolean) {

    private val router = ActivityRouter.getInstance()

    /** A text share of title, text and url; pic and imageUrl are not sent along with it. */
    fun share(title: String, text: String, pic: String, url: String, imageUrl: String?, type: String) {
        // The three parts are joined by line breaks: title "T", text "X" and url "U" give
        // "T\nX\nU".
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, title)
            .putExtra(Intent.EXTRA_TEXT, "$title\n$text\n$url")
        // Any other type, such as "qrcode", starts nothing and shows no message.
        when (type) {
            "weixin" -> router.startApp(activity, intent.setPackage(WX), "您还未安装微信")
            "weixintmline" -> router.startApp(activity, intent.setComponent(ComponentName(WX, WX_TIMELINE)), "您还未安装微信")
            "qq" -> router.startApp(activity, intent.setPackage("com.tencent.mobileqq"), "您还未安装QQ")
        }
    }

    /** Fetches the image at url and hands it to WeChat as an image. */
    fun shareImageWX(url: String) {
        // Glide ties the request to the lifecycle of the owner passed here.
        Glide.with(context ?: activity).asFile().load(url).into(object : SimpleTarget<File>() {
            override fun onResourceReady(resource: File, transition: Transition<in File>?) {
                // FileProvider throws unless a provider with this authority is declared and the
                // file lies under one of its configured paths.
                val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", resource)
                // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the content URI.
                val intent = Intent(Intent.ACTION_SEND).setType("image/*").setPackage(WX)
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                router.startApp(activity, intent, "您还未安装微信")
            }

            override fun onLoadFailed(errorDrawable: Drawable?) {
                ToastUtils.show("获取分享图片失败，请重新分享")
            }
        })
    }

    private companion object {
        const val WX = "com.tencent.mm"
        const val WX_TIMELINE = "com.tencent.mm.ui.tools.ShareToTimeLineUI"
    }
}
