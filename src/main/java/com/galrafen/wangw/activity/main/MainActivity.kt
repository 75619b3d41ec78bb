/*
 * Hosts the tab bar. Every tab view routes its click to showTab, which marks exactly the matching
 * tab selected and then adds, shows or hides the single MineFragment kept under tag "4". The tab
 * comes from the "tab" extra both at creation and when a live instance receives a new intent, so a
 * clear-top start from ActivityRouter.openMainTab switches tabs in place.
 */
package com.galrafen.wangw.activity.main

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.galrafen.wangw.R
import com.galrafen.wangw.activity.fragment.MineFragment
import com.galrafen.wangw.base.BaseActivity

/**
 * The main screen: tabs "0" home, "1" video, "3" 收徒 and "4" me. Only "me" has a page in this
 * app (MineFragment), which is shown and hidden, never recreated, as the tabs change.
 */
class MainActivity : BaseActivity() {

    companion object {
        const val EXTRA_TAB = "tab"
    }

    /**
     * Insertion order keeps the tabs in bar order. There is no "2" key, so an extra of "2" selects
     * no tab and only hides the Mine page.
     */
    private val tabs = linkedMapOf(
        "0" to R.id.main_tab_home, "1" to R.id.main_tab_video, "3" to R.id.main_tab_st, "4" to R.id.main_tab_me
    )
    private var mineFragment: MineFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        tabs.values.forEach { findViewById<View>(it).setOnClickListener(this) }
        // After a restore the fragment manager may already hold the fragment, so it is looked up
        // by tag before any add, which avoids a second copy.
        mineFragment = supportFragmentManager.findFragmentByTag("4") as? MineFragment
        showTab(intent.getStringExtra(EXTRA_TAB) ?: "0")
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        intent.getStringExtra(EXTRA_TAB)?.let { showTab(it) }
    }

    override fun onClickView(v: View?) {
        tabs.entries.firstOrNull { it.value == v?.id }?.let { showTab(it.key) }
    }

    private fun showTab(tab: String) {
        tabs.forEach { (key, id) -> findViewById<View>(id).isSelected = key == tab }
        val transaction = supportFragmentManager.beginTransaction()
        val mine = mineFragment
        when {
            tab != "4" -> mine?.let { transaction.hide(it) }
            // The first visit to "4" creates the fragment and caches it in mineFragment; later
            // visits only show it.
            mine == null -> transaction.add(R.id.main_content, MineFragment().also { mineFragment = it }, "4")
            else -> transaction.show(mine)
        }
        // Unlike commit, this does not throw when called after the activity state is saved, though
        // a change made then can be lost on restore.
        transaction.commitAllowingStateLoss()
    }
}
