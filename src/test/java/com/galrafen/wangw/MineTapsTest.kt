/*
 * Taps through the Mine page against the StubServer and checks the outcome: the guide overlay, tab
 * switches, toasts, dialogs and the intents handed to other apps. Tests edit server.data before
 * openMine when they need other replies. Expected links are built on the app.server property.
 */
package com.galrafen.wangw

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import com.galrafen.wangw.activity.guide.GuideActivity
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MineTapsTest : AppTest() {

    private val base = System.getProperty("app.server")

    /**
     * Earlier intents are cleared first, so single() fails unless the tap produced exactly one.
     */
    private fun tapAndGetIntent(target: String): Intent {
        driver.external.clear()
        driver.tap(target)
        driver.runUntil { driver.external.isNotEmpty() }
        return driver.external.single()
    }

    private fun selectedTab() = listOf(R.id.main_tab_home, R.id.main_tab_video, R.id.main_tab_st, R.id.main_tab_me)
        .single { driver.top.findViewById<View>(it).isSelected }

    private fun overlay() = driver.find(driver.top.window.decorView) { it.javaClass.simpleName == "GuideLayout" }

    @Test
    fun moneyGuideHighlightsTheMoneyRowOnceAndOpensTheStTab() {
        driver.signIn("10001")
        driver.open(GuideActivity::class.java)
        // Leaving the guide writes guide-show 0 before the Mine tab is opened; after that the
        // overlay is expected.
        driver.tap("guide_enter")
        driver.tap("main_tab_me")
        val guideText = driver.find(overlay()!!) { it is TextView && "收益" in it.text }!!
        val money = driver.top.findViewById<View>(R.id.mine_user_money_layout)
        val at = IntArray(2).also { money.getLocationInWindow(it) }
        // The guide text's top must sit exactly at the money row's bottom edge: a row at y 200
        // that is 80 tall puts the text at y 280.
        assertEquals(at[1] + money.height, IntArray(2).also { guideText.getLocationInWindow(it) }[1])

        // A tap on the share entry while the guide shows is expected to remove the overlay and
        // select main_tab_st.
        driver.tap("mine_center_menu_share_wx_layout")
        driver.run(700)
        assertNull(overlay())
        assertEquals(R.id.main_tab_st, selectedTab())

        // A new driver and a second opening of the Mine page check that the overlay is not shown
        // again.
        AppDriver(server).also { driver = it }.signIn("10001")
        openMine()
        assertNull(overlay())
    }

    @Test
    fun userRowAndInviteCardOpenTheirLinksOrSayNothingCanOpenThem() {
        openMine()
        // Before installApps no activity accepts the link, so the tap ends in the missing-app
        // toast.
        driver.tap("mine_user_info_layout")
        assertEquals(listOf("没有可以打开该链接的应用"), driver.toasts)

        driver.installApps()
        val user = tapAndGetIntent("mine_user_info_layout")
        assertEquals(Intent.ACTION_VIEW, user.action)
        assertEquals("$base/user/info?u=10001", user.dataString)
        assertEquals("$base/invite/rules", tapAndGetIntent("item_mine_menu_type3_parent").dataString)
    }

    @Test
    fun shareEntriesAskTheBackendAndHandTheShareToTheirApp() {
        openMine()
        driver.installApps()
        val wx = tapAndGetIntent("mine_center_menu_share_wx_layout")
        assertEquals("com.tencent.mm", wx.`package`)
        // Expected as the share reply's title, text and url joined by line breaks, the way
        // ShareHelper.share builds it.
        assertEquals("一起来赚零花钱\n看资讯也能赚钱\n$base/invite?u=10001&t=weixin", wx.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("com.tencent.mm.ui.tools.ShareToTimeLineUI",
            tapAndGetIntent("mine_center_menu_share_pyq_layout").component!!.className)
        assertEquals("com.tencent.mobileqq", tapAndGetIntent("mine_center_menu_share_qq_layout").`package`)
        val qr = tapAndGetIntent("mine_center_menu_share_qr_layout")
        assertEquals("com.tencent.mm", qr.`package`)
        // The QR entry is expected to send an image through the app's FileProvider rather than
        // text.
        val image = qr.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.galrafen.wangw.fileprovider", image.authority)
    }

    @Test
    fun anEmptyShareUrlShowsItsMessageAndAShareLinkIsOpened() {
        val shares = server.data.getAsJsonObject("shares")
        // With url removed from the weixin and qrcode replies, each of those entries is expected
        // to show its own failure toast and start no intent.
        shares.getAsJsonObject("weixin").remove("url")
        shares.getAsJsonObject("qrcode").remove("url")
        // Gives the third share entry, index 2, a linkUrl; that link is then expected to open in
        // place of a share.
        server.data.getAsJsonObject("menu").getAsJsonArray("share")[2].asJsonObject.addProperty("linkUrl", "/share/qq")
        openMine()
        driver.installApps()
        driver.tap("mine_center_menu_share_wx_layout")
        driver.tap("mine_center_menu_share_qr_layout")
        driver.runUntil { driver.toasts.size == 2 }
        assertEquals(listOf("获取分享参数失败，请重新分享", "正在生成收徒二维码，请稍后重新分享"), driver.toasts)
        assertEquals("$base/share/qq", tapAndGetIntent("mine_center_menu_share_qq_layout").dataString)
    }

    @Test
    fun bannerTypesSwitchTabsAndAnotherTypeOpensItsLink() {
        fun openWithBanner(type: String) {
            val banner = JsonObject().apply { addProperty("picUrl", "/img/F5A623.png"); addProperty("linkUrl", "/$type"); addProperty("opttype", type) }
            server.data.getAsJsonObject("menu").add("banner", JsonArray().apply { add(banner) })
            // Each banner type gets a new AppDriver and a fresh opening of the Mine page with the
            // edited reply.
            driver = AppDriver(server)
            openMine()
            driver.installApps()
        }
        val tabs = mapOf("me" to R.id.main_tab_me, "st" to R.id.main_tab_st, "video" to R.id.main_tab_video, "home" to R.id.main_tab_home)
        // The types me, st, video and home must each select their tab and start no external
        // intent.
        tabs.forEach { (type, tab) ->
            openWithBanner(type)
            driver.tap("mine_center_menu_banner_layout")
            assertEquals(tab, selectedTab())
            assertTrue(driver.external.isEmpty())
        }
        openWithBanner("web")
        // Any other opttype, here "web", is expected to open base plus the banner's linkUrl.
        assertEquals("$base/web", tapAndGetIntent("mine_center_menu_banner_layout").dataString)
    }

    @Test
    fun bottomListOpensTheStoreAsksBeforeQqAndOpensOtherLinks() {
        openMine()
        driver.installApps()
        assertEquals("market://details?id=com.galrafen.wangw", tapAndGetIntent("给个好评").dataString)
        driver.external.clear()
        driver.tap("联系客服")
        // The dialog is the first window, so its texts are read before the screen's.
        assertEquals(listOf("提示", "是否打开QQ?", "取消", "确定"), driver.texts(driver.windows().first()))
        driver.tap("取消")
        assertTrue(driver.dialogs().isEmpty() && driver.external.isEmpty())
        driver.tap("联系客服")
        val qq = tapAndGetIntent("确定")
        assertEquals("com.tencent.mobileqq", qq.`package`)
        assertEquals("mqqwpa://im/chat?chat_type=wpa&uin=800000000", qq.dataString)
        assertEquals("$base/help", tapAndGetIntent("常见问题").dataString)
    }
}
