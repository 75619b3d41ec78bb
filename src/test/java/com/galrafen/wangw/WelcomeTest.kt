/*
 * Follows startup from WelcomeActivity: the privacy dialog driven by the server's PRIVACY_AGT
 * answer, the runtime permission check, the settings prompt after a denial, and the move to
 * GuideActivity or MainActivity. A returning user is faked before launch by storing the privacy
 * flag and granting permissions, which skips the dialog. Timing is checked with driver.run: the
 * check comes 500 ms after start and the next screen 500 ms after that. Flags are kept in
 * preferences, so a second AppDriver on the same server sees what the first one stored.
 */
package com.galrafen.wangw

import android.Manifest.permission
import android.content.Intent
import android.graphics.Color
import android.provider.Settings
import android.webkit.WebView
import com.galrafen.wangw.activity.guide.GuideActivity
import com.galrafen.wangw.activity.main.MainActivity
import com.galrafen.wangw.activity.welcome.WelcomeActivity
import com.galrafen.wangw.utils.ConfigKeys
import com.galrafen.wangw.utils.PreferenceUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class WelcomeTest : AppTest() {

    /**
     * These are the permissions the check asks for. With all of them granted no request is made,
     * and with some granted only the rest are requested, in this order.
     */
    private val all = arrayOf(permission.READ_PHONE_STATE, permission.WRITE_EXTERNAL_STORAGE,
        permission.READ_EXTERNAL_STORAGE, permission.ACCESS_FINE_LOCATION, permission.ACCESS_WIFI_STATE)

    /**
     * "1" is what tapping yes stores, so setting it ahead of time means the agreement counts as
     * accepted.
     */
    private fun returningUser(vararg granted: String) {
        PreferenceUtils.putString(driver.app, ConfigKeys.privacyFlagKey(), "1")
        shadowOf(driver.app).grantPermissions(*granted)
    }

    /**
     * An unset key reads as "", which the no-answer test relies on.
     */
    private fun flag(key: String) = PreferenceUtils.getString(driver.app, key, "")

    @Test
    fun opensWithItsLayoutAndALauncherStartOverATaskFinishes() {
        val welcome = driver.launch()
        assertEquals(listOf("Wangw"), driver.texts(welcome.window.decorView))
        assertEquals(Color.TRANSPARENT, welcome.window.statusBarColor)

        // A second instance with the same intent that is not the task root stands for a launcher
        // start over a running task. It must already be finishing right after create.
        val again = Robolectric.buildActivity(WelcomeActivity::class.java, welcome.intent)
        shadowOf(again.get()).setIsTaskRoot(false)
        assertTrue(again.create().get().isFinishing)
    }

    @Test
    fun privacyDialogShowsTheAgreementAndYesOpensTheMainScreen() {
        driver.launch()
        driver.runUntil { driver.dialogs().isNotEmpty() }
        val web = driver.find(driver.windows().first()) { it is WebView } as WebView
        // The agreement page URL carries the app name as a query parameter.
        assertEquals("http://app.example/dz/weixin20/member/agreement.html?appname=Wangw", shadowOf(web).lastLoadedUrl)
        driver.tap("dialog_permission_yes")
        assertEquals("1", flag(ConfigKeys.privacyFlagKey()))
        // Yes goes straight to MainActivity, not to the guide.
        assertTrue(driver.top is MainActivity)
    }

    @Test
    fun privacyNoEndsTheApp() {
        driver.launch()
        driver.runUntil { driver.dialogs().isNotEmpty() }
        // No ends the process with status 0, which trapExit catches, and the flag stays unset.
        assertEquals(0, driver.trapExit { driver.tap("dialog_permission_no") })
        assertEquals("", flag(ConfigKeys.privacyFlagKey()))
    }

    /**
     * Three cases lead to the permission request without a dialog: the value "0", a missing key
     * (the server answers fail), and a stopped server (no answer). Each needs a fresh AppDriver
     * because the first has already launched.
     */
    @Test
    fun anyOtherPrivacyAnswerGoesToThePermissionCheck() {
        server.data.addProperty("privacy", "0")
        val consentNotWanted = driver.launch()
        driver.runUntil { shadowOf(consentNotWanted).lastRequestedPermission != null }

        server.data.remove("privacy")
        val errorRet = AppDriver(server).launch()
        driver.runUntil { shadowOf(errorRet).lastRequestedPermission != null }

        server.stop()
        val noBackend = AppDriver(server).launch()
        driver.runUntil { shadowOf(noBackend).lastRequestedPermission != null }
        assertTrue(driver.dialogs().isEmpty())
    }

    @Test
    fun returningUserIsCheckedAfter500msAndGoesOn500msLater() {
        returningUser(*all)
        driver.launch()
        // Ready at 500 + 500 = 1000 ms, so the screen is still WelcomeActivity at 900 ms and
        // GuideActivity by 1100 ms.
        driver.run(900)
        assertTrue(driver.top is WelcomeActivity)
        driver.run(200)
        assertTrue(driver.top is GuideActivity)
    }

    @Test
    fun permissionCheckAsksForTheDeniedOnesAndADenialLeadsToTheSettings() {
        returningUser(permission.READ_PHONE_STATE, permission.ACCESS_WIFI_STATE)
        val welcome = driver.launch()
        driver.runUntil { shadowOf(welcome).lastRequestedPermission != null }
        val request = shadowOf(welcome).lastRequestedPermission
        // With two of the five granted, the request under code 1024 lists the other three in their
        // order in all.
        assertEquals(1024, request.requestCode)
        assertEquals(listOf(permission.WRITE_EXTERNAL_STORAGE, permission.READ_EXTERNAL_STORAGE,
            permission.ACCESS_FINE_LOCATION), request.requestedPermissions.toList())

        // A denial brings up a prompt after a short delay. Its 确定 button opens this package's
        // app-details settings as an outside intent.
        driver.answerPermissions(false)
        driver.run(100)
        driver.tap("确定")
        val settings = driver.external.single()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:com.galrafen.wangw", settings.dataString)

        // On coming back with everything granted, the check passes and the guide follows within
        // 1100 ms.
        shadowOf(driver.app).grantPermissions(*all)
        driver.comeBack()
        driver.run(1100)
        assertTrue(driver.top is GuideActivity)
    }

    @Test
    fun dismissingTheSettingsPromptGoesOnWithoutThePermissions() {
        returningUser()
        driver.launch()
        driver.runUntil { driver.answerPermissions(false) }
        driver.run(100)
        // Dismissing the prompt with back carries on without the permissions and reaches the
        // guide.
        driver.dialogs().single().onBackPressed()
        driver.run(600)
        assertTrue(driver.top is GuideActivity)
    }

    @Test
    fun leavingTheGuideStoresItsFlagsAndLaterStartsGoHome() {
        returningUser(*all)
        driver.launch()
        driver.runUntil { driver.top is GuideActivity }
        driver.tap("guide_enter")
        assertEquals("1", flag(ConfigKeys.guideFlagKey()))
        // The default is -1, so an unset key fails here. Leaving the guide must store 0.
        assertEquals(0, PreferenceUtils.getInt(driver.app, ConfigKeys.getGuideShowKey(), -1))
        assertTrue(driver.top.findViewById<android.view.View>(R.id.main_tab_home).isSelected)

        // The flags stored above send a later start to MainActivity, and it must not be finishing.
        val later = AppDriver(server)
        later.launch()
        later.run(1100)
        assertTrue(later.top is MainActivity)
        assertFalse(later.top.isFinishing)
    }
}
