/*
 * Runs the launch screen's gating sequence. If the privacy flag is unset, it asks the server
 * whether an agreement dialog is needed; otherwise it checks runtime permissions after a short
 * delay. The server reply either opens a web dialog with agree and decline buttons or falls
 * through to the permission check, and every failed or cancelled request falls through to it too.
 * Permission results lead to navigateNext, or to a prompt that opens system settings and sets
 * isNeedCheckPermission so onResume checks again on return. tipsDialog is shared between
 * showTipsDialog and onDestroy.
 */
package com.galrafen.wangw.activity.welcome

import android.Manifest
import android.annotation.TargetApi
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import com.google.gson.Gson
import com.galrafen.wangw.R
import com.galrafen.wangw.base.BaseActivity
import com.galrafen.wangw.base.BaseRequest
import com.galrafen.wangw.base.MyApplication
import com.galrafen.wangw.net.AppUrl
import com.galrafen.wangw.net.request.MineInfoRequest
import com.galrafen.wangw.net.response.PermissionDialogResponse
import com.galrafen.wangw.utils.ActivityRouter
import com.galrafen.wangw.utils.CommonUtils
import com.galrafen.wangw.utils.ConfigKeys
import com.galrafen.wangw.utils.PreferenceUtils
import org.xutils.common.Callback
import org.xutils.x
import org.xutils.http.RequestParams

/**
 * 欢迎页
 */
class WelcomeActivity : BaseActivity() {

    private val TAG = "WelcomeActivity"
    /**
     * Set only by the settings prompt's confirm button and cleared in onResume after the re-check,
     * so returning from settings triggers one new permission pass.
     */
    private var isNeedCheckPermission = false
    /**
     * Held as a field so onDestroy can dismiss the agreement dialog if it is still showing when
     * the activity goes away.
     */
    private var tipsDialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)

        // 设置状态栏颜色
        initStatusBarColor(R.color.transcolor)

        try {
            // A launcher intent reaching an activity that is not the root of its task means the
            // app is already running, so this instance finishes instead of running the welcome
            // flow again.
            if (!isTaskRoot) {
                // 判断当前activity是不是所在任务栈的根
                val mainIntent = intent
                val action = mainIntent.action
                if (mainIntent.hasCategory(Intent.CATEGORY_LAUNCHER) && action == Intent.ACTION_MAIN) {
                    finish()
                    return
                }
            }
        } catch (ex: Exception) {
            // Any failure here is only logged, and the normal flow below still runs.
            ex.printStackTrace()
        }

        // 如果是第一次使用, 则调用弹框并进行权限获取
        if ("0" == PreferenceUtils.getString(MyApplication.appContext, ConfigKeys.privacyFlagKey(), "0")) {
            requestPrivacyDialog()

        } else {
            // Waits 500 ms before the permission check. The Handler is created on the main thread,
            // so the check runs there.
            Handler().postDelayed({
                // 请求权限
                requestRuntimePermissions()
            }, 500)
        }

    }

    /**
     * 弹框接口
     */
    private fun requestPrivacyDialog() {
        // The open id is wrapped in BaseRequest and serialized by Gson into the jdata form field,
        // next to the privacy operation type and a header from ConfigKeys.
        val mJsonObject = MineInfoRequest(CommonUtils.getOpenId())
        val mRequest = BaseRequest(mJsonObject)
        val mJsonString = Gson().toJson(mRequest)
        val mRequestParams = RequestParams(AppUrl.APP_REQUEST_URL)
        mRequestParams.setHeader(ConfigKeys.getHeaderKey(), ConfigKeys.getHeaderValue())
        mRequestParams.addBodyParameter(ConfigKeys.getOptTypeKey(), ConfigKeys.getPrivacyOptType())
        mRequestParams.addBodyParameter("jdata", mJsonString)
        mPrint(this@WelcomeActivity, TAG, "弹框 url = ${AppUrl.APP_BASE_URL}?opttype=PRIVACY_AGT&jdata=$mJsonString")
        // Every outcome except datas == "1" ends in requestRuntimePermissions, so the flow goes on
        // after a missing, rejected or failed reply. For example, ret "ok" with datas "0" skips
        // the dialog.
        x.http().post(mRequestParams, object : Callback.CommonCallback<String> {
            override fun onSuccess(result: String?) {
                mPrint(this@WelcomeActivity, TAG, "弹框::result = $result")
                // Gson returns null for a null or empty result, which the null check below
                // handles.
                val mResponse = Gson().fromJson<PermissionDialogResponse>(result, PermissionDialogResponse::class.java)
                if (mResponse != null) {
                    if ("ok" == mResponse.ret) {
                        if (mResponse.datas != null) {
                            if ("1" == mResponse.datas) {
                                // 显示提示框
                                showTipsDialog()
                            } else {
                                // 请求权限
                                requestRuntimePermissions()
                            }
                        } else {
                            // 请求权限
                            requestRuntimePermissions()
                        }
                    } else {
                        // 请求权限
                        requestRuntimePermissions()
                    }
                } else {
                    // 请求权限
                    requestRuntimePermissions()
                }
            }

            // Left empty because the other callbacks already continue the flow.
            override fun onFinished() {

            }

            // A cancelled request is treated like a failed one.
            override fun onCancelled(cex: Callback.CancelledException?) {
                requestRuntimePermissions()
            }

            override fun onError(ex: Throwable?, isOnCallback: Boolean) {
                // 请求权限
                mPrint(this@WelcomeActivity, TAG, "弹框失败::ex = ${ex?.message}")
                requestRuntimePermissions()
            }

        })
    }

    override fun onClickView(v: View?) {

    }

    override fun onStart() {
        super.onStart()
    }

    override fun onResume() {
        super.onResume()
        mPrint(this, TAG, "onResume::isNeedCheckPermission = $isNeedCheckPermission")
        // True only after the user tapped confirm on the settings prompt. Clearing it after the
        // call stops later resumes from requesting again.
        if (isNeedCheckPermission) {
            requestRuntimePermissions()
            isNeedCheckPermission = false
        }
    }

    /**
     * 判断权限应用是否获取
     */
    private fun requestRuntimePermissions() {
        //动态权限请求
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Collects only the permissions that are currently denied, so a partly granted set
            // requests just the missing ones. For example, if only ACCESS_FINE_LOCATION is denied,
            // the count is 1 and only it is requested.
            val mList = ArrayList<String>()
            if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED) {
                mList.add(Manifest.permission.READ_PHONE_STATE)
                mPrint(this@WelcomeActivity, TAG, "判断权限--> 没有 READ_PHONE_STATE")
            }
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                mList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                mPrint(this@WelcomeActivity, TAG, "判断权限--> 没有 WRITE_EXTERNAL_STORAGE")
            }
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                mList.add(Manifest.permission.READ_EXTERNAL_STORAGE)
                mPrint(this@WelcomeActivity, TAG, "判断权限--> 没有 READ_EXTERNAL_STORAGE")
            }
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
                mList.add(Manifest.permission.ACCESS_FINE_LOCATION)
                mPrint(this@WelcomeActivity, TAG, "判断权限--> 没有 ACCESS_FINE_LOCATION")
            }
            if (checkSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_DENIED){
                mList.add(Manifest.permission.ACCESS_WIFI_STATE)
                mPrint(this@WelcomeActivity, TAG, "判断权限--> 没有 ACCESS_WIFI_STATE")
            }
            mPrint(this@WelcomeActivity, TAG, "判断权限--> count = ${mList.size}")
            if (mList.size == 0) {//权限均已获取
                onPermissionsSatisfied()
            } else {
                // 1024 is the request code that onRequestPermissionsResult checks. Changing one
                // without the other sends every result to the settings prompt.
                requestPermissions(mList.toTypedArray(), 1024)
            }
        } else {
            // Below Android M, permissions are granted at install time, so navigation goes ahead
            // directly.
            onPermissionsSatisfied()
        }
    }

    /**
     * Returns true for an empty array because no element is denied. An interrupted request that
     * delivers no results therefore counts as granted.
     */
    private fun allPermissionsGranted(grantResults: IntArray): Boolean {
        grantResults.forEach {
            if (PackageManager.PERMISSION_DENIED == it) {
                return false
            }
        }
        return true
    }

    @TargetApi(Build.VERSION_CODES.M)
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Any denial shows a prompt that leads to the app's settings page instead of requesting
        // again. Dismissing the prompt goes on without the permissions.
        if (1024 == requestCode && allPermissionsGranted(grantResults)) {
            // Reached only when the code matches and no permission was denied.
            onPermissionsSatisfied()
        } else {
            try {
                val mDialog = AlertDialog.Builder(this@WelcomeActivity)
                mDialog.setTitle("提示")
                mDialog.setMessage("为了优化您的手机流量,请点击确定去设置中打开权限!")
                // Confirm sets the re-check flag before leaving, so onResume runs
                // requestRuntimePermissions again when the user comes back from settings.
                mDialog.setPositiveButton("确定") { dialog, which ->
                    dialog.dismiss()
                    isNeedCheckPermission = true
                    val mUri = Uri.parse("package:" + "com.galrafen.wangw")
                    val mIntent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, mUri)
                    startActivity(mIntent)
                }
                // Cancelling with back or an outside tap continues into the app without the
                // permissions.
                mDialog.setOnCancelListener { navigateNext() }
                mDialog.create().show()
            } catch (ex: Exception) {
                ex.printStackTrace()
                // If the prompt cannot be shown, navigation still continues.
                navigateNext()
            }
        }
    }

    /**
     * 显示提示框
     */
    private fun showTipsDialog() {
        mPrint(this@WelcomeActivity, TAG, "showTipsDialog")
        try {
            // When the activity is finishing, nothing is built or shown and no further step runs
            // from here.
            if (!isFinishing) {
                var mContentView = LayoutInflater.from(this@WelcomeActivity).inflate(R.layout.dialog_permission_layout, null)
                var mWebView = mContentView.findViewById<WebView>(R.id.dialog_permission_web)
                var mNoView = mContentView.findViewById<TextView>(R.id.dialog_permission_no)
                var mYesView = mContentView.findViewById<TextView>(R.id.dialog_permission_yes)
                var mWebSettings = mWebView.settings
                // 支持WebView执行javascript
                mWebSettings.javaScriptEnabled = true
                // 设置加载编码
                mWebSettings.defaultTextEncodingName = "utf-8"
                // 使用WebView显示大网页
                mWebSettings.useWideViewPort = true
                // 缩放至屏幕的大小
                mWebSettings.setLoadWithOverviewMode(true)
                // 缓存模式
                mWebSettings.cacheMode = WebSettings.LOAD_DEFAULT
                // WebView是否支持DOM Storage
                mWebSettings.domStorageEnabled=true
                // WebView是否支持缓存
                mWebSettings.setAppCacheEnabled(true)
                // 取消滚动条白边效果
                mWebView.overScrollMode = WebView.OVER_SCROLL_NEVER
                // Logs each page start and decides which link targets the WebView itself loads.
                mWebView.webViewClient = object : WebViewClient() {
                    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                        super.onPageStarted(view, url, favicon)
                        mPrint(this@WelcomeActivity, TAG, "onPageStarted:: url = $url")
                    }

                    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                        // Any URL not starting with "http" (a test that also covers "https") is
                        // consumed by returning true, so such links do nothing. http and https
                        // links load in this WebView.
                        if (!url!!.startsWith("http") && !url.startsWith("https")) {
                            return true
                        }
                        return super.shouldOverrideUrlLoading(view, url)
                    }

                }
                mWebView.webChromeClient = WelcomeWebChromeClient()
                // The app name is passed URL-encoded as the appname query parameter.
                mWebView.loadUrl("http://app.example/dz/weixin20/member/agreement.html?appname=${CommonUtils.encodeUrlParam(getString(R.string.app_name))}")
                // Not cancelable, so back and outside taps cannot close it and the user has to
                // choose one of the two buttons.
                tipsDialog = AlertDialog.Builder(this@WelcomeActivity).setView(mContentView).setCancelable(false).create()
                tipsDialog?.let {
                    if (!it.isShowing) {
                        it.show()
                    }
                }
                mNoView.setOnClickListener {
                    tipsDialog?.apply {
                        if (isShowing) {
                            dismiss()
                        }
                    }
                    // Declining ends the process with the privacy flag still unset, so the next
                    // launch asks the server again.
                    System.exit(0)
                }
                mYesView.setOnClickListener {
                    tipsDialog?.apply {
                        if (isShowing) {
                            dismiss()
                        }
                    }
                    // Writing "1" makes later launches skip the server check and go straight to
                    // the permission pass. This path goes to main without checking permissions
                    // now.
                    PreferenceUtils.putString(MyApplication.appContext, ConfigKeys.privacyFlagKey(), "1")
                    ActivityRouter.getInstance().toMain(this@WelcomeActivity)
                }
            }
        } catch (ex: Exception) {
            // A failure while building or showing the dialog falls back to the permission check,
            // as if no dialog were required.
            ex.printStackTrace()
            requestRuntimePermissions()
        }
    }

    /**
     * 处理权限申请结果
     */
    private fun onPermissionsSatisfied() {
        // Only forwards to navigateNext, so every path after permissions ends in the same routing.
        navigateNext()
    }

    /**
     * 进入APP
     */
    private fun navigateNext() {
        // After 500 ms, goes to home when a guide flag has been stored and to the guide screen
        // otherwise.
        Handler().postDelayed({
            if ("" != PreferenceUtils.getString(MyApplication.appContext, ConfigKeys.guideFlagKey(), "")) {
                ActivityRouter.getInstance().toHome(this@WelcomeActivity)
            } else {
                ActivityRouter.getInstance().toGuide(this@WelcomeActivity)
            }
        }, 500)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The reference is cleared only when the dialog was still showing.
        tipsDialog?.let {
            if (it.isShowing){
                it.dismiss()
                tipsDialog = null
            }
        }
    }

}
