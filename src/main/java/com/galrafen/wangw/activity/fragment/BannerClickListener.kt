/*
 * Routes a banner tap by its position. The item's opttype either picks a main tab to open, or, for
 * any other opttype, its link URL opens instead.
 */
package com.galrafen.wangw.activity.fragment

import android.view.View

import cn.bingoogolapple.bgabanner.BGABanner

import com.galrafen.wangw.utils.ActivityRouter

class BannerClickListener(
    private val linkUrls: ArrayList<String>,
    private val opttypes: ArrayList<String>,
    private val fragment: MineFragment
) : BGABanner.Delegate<View, Any> {

    override fun onBannerItemClick(banner: BGABanner?, view: View?, model: Any?, position: Int) {
        // Both lists must reach the position. A tap past the end of either list does nothing.
        if(linkUrls.size > position && opttypes.size > position){
            val linkUrl = linkUrls[position]
            // A matched opttype opens the main tab with that string id and returns, so its link is
            // never used.
            when(opttypes[position]) {
                "me" -> {//前往"我的"
                    ActivityRouter.getInstance().openMainTab(fragment.activity, "4", true)
                    return
                }
                "st" -> {//前往"收徒"
                    ActivityRouter.getInstance().openMainTab(fragment.activity, "3", true)
                    return
                }
                "video" -> {
                    ActivityRouter.getInstance().openMainTab(fragment.activity, "1", true)
                    return
                }
                "home" -> {//前往"首页"
                    ActivityRouter.getInstance().openMainTab(fragment.activity, "0", true)
                    return
                }
            }
            // Only unmatched opttypes get here. An empty link does nothing. A link that was null
            // when the lists were built arrives as the text "null" and is opened.
            if ("" != linkUrl){
                ActivityRouter.getInstance().openUrl(fragment.activity,linkUrl)
            }
        }
    }
}
