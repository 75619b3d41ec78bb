/*
 * Checks the Mine tab of MainActivity (fragment tag "4") against the stub server: the user's
 * figures, the invite menu texts and colours, the share labels, and the banner and bottom-list
 * counts. openMine opens the tab as a user code, 10001 when none is given, as the mine_user_code
 * checks show. Tests then edit the server's JSON in place or move the fragment through its
 * lifecycle. They wait with driver.runUntil, because answers and images come in later.
 */
package com.galrafen.wangw

import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import cn.bingoogolapple.bgabanner.BGABanner
import com.galrafen.wangw.activity.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test

class MineTest : AppTest() {

    /**
     * Reads driver.top at each call, so views are found again after a tab switch or a re-attach
     * instead of holding old ones.
     */
    private fun <T : View> view(id: Int) = driver.top.findViewById<T>(id)

    @Test
    fun signedInPageShowsTheUsersData() {
        openMine()
        // Figures are compared as exact strings, so income set to "130.00" on the server must show
        // as "130.00", trailing zeros included.
        assertEquals(listOf("128.50", "36.20", "4.80"),
            listOf(R.id.mine_user_income, R.id.mine_user_account, R.id.mine_user_today_income).map(::text))
        assertEquals(listOf("邀请好友", "奖励翻倍", "每邀请一位好友奖励2元"), listOf(R.id.item_mine_menu_type3_title_one,
            R.id.item_mine_menu_type3_title_sub, R.id.item_mine_menu_type3_title_two).map(::text))
        // parseColor of a six-digit hex gives an opaque colour, so the text colour must match with
        // full alpha.
        assertEquals(Color.parseColor("#E8503A"), view<TextView>(R.id.item_mine_menu_type3_title_one).currentTextColor)
        assertEquals(Color.parseColor("#E8A23A"), view<TextView>(R.id.item_mine_menu_type3_title_sub).currentTextColor)
        assertEquals(listOf("微信", "朋友圈", "QQ", "二维码"), listOf(R.id.mine_center_menu_share_wx_text,
            R.id.mine_center_menu_share_pyq_text, R.id.mine_center_menu_share_qq_text, R.id.mine_center_menu_share_qr_text).map(::text))
        assertEquals(2, view<BGABanner>(R.id.mine_center_menu_banner_layout).itemCount)
        assertEquals(3, view<RecyclerView>(R.id.mine_bottom_menu_listview).adapter!!.itemCount)
        // The loading bar must be gone once the data is shown.
        assertEquals(View.GONE, view<View>(R.id.mine_loading_progress_bar).visibility)
        // The header image is fetched from the server's /img path after the rest, so it is polled
        // for.
        driver.runUntil { view<ImageView>(R.id.mine_user_header).drawable != null }
    }

    @Test
    fun shownAgainItLoadsAgainAndRefreshesOnlyTheFigures() {
        openMine()
        val user = server.user("10001")!!
        user.getAsJsonObject("account").addProperty("income", "130.00")
        // The income and the invite title both change, but only the income may show the change:
        // the menu keeps what it first got.
        server.data.getAsJsonObject("menu").getAsJsonObject("invt").getAsJsonObject("title").addProperty("value", "changed")
        // Leaving the tab and coming back makes it load again.
        driver.tap("main_tab_video")
        driver.tap("main_tab_me")
        driver.runUntil { text(R.id.mine_user_income) == "130.00" }
        assertEquals("10001", text(R.id.mine_user_code))
        assertEquals("邀请好友", text(R.id.item_mine_menu_type3_title_one))
        assertEquals(3, view<RecyclerView>(R.id.mine_bottom_menu_listview).adapter!!.itemCount)
    }

    @Test
    fun anAnswerForADestroyedViewIsDroppedAndANewViewIsFilledWhole() {
        openMine()
        val fragments = (driver.top as MainActivity).supportFragmentManager
        val mine = fragments.findFragmentByTag("4")!!
        // Hide and show make it load again, and the detach right after destroys the view before
        // that answer comes.
        fragments.beginTransaction().hide(mine).commitNow()
        fragments.beginTransaction().show(mine).commitNow()
        fragments.beginTransaction().detach(mine).commitNow()
        // The answer arrives while no view exists and must be dropped. The new view from attach
        // must then get both the figures and the menu.
        driver.run(1000)
        fragments.beginTransaction().attach(mine).commitNow()
        driver.runUntil { text(R.id.mine_user_code) == "10001" }
        assertEquals("邀请好友", text(R.id.item_mine_menu_type3_title_one))
        assertEquals(3, view<RecyclerView>(R.id.mine_bottom_menu_listview).adapter!!.itemCount)
    }

    @Test
    fun anUnknownUserShowsTheBackendsMessage() {
        openMine("99999")
        driver.runUntil { driver.toasts.isNotEmpty() }
        // The part after the colon is the return_msg that the stub server sends when the user code
        // is not among its users.
        assertEquals("获取用户数据失败: 用户不存在", driver.toasts.single())
    }

    @Test
    fun notSignedInShowsItsToast() {
        // Opens tab 4 directly through EXTRA_TAB without openMine, so no user is signed in.
        driver.open(MainActivity::class.java, android.content.Intent(driver.app, MainActivity::class.java).putExtra(MainActivity.EXTRA_TAB, "4"))
        driver.run(100)
        // Compares the whole toast list, so any extra toast, such as a failed request, fails the
        // test.
        assertEquals(listOf("您还未登录，请先登录"), driver.toasts)
    }
}
