/*
 * Shows the first-run layout. The one registered tap, on guide_enter, stores the guide flag as "1"
 * and the guide-show value 0 in preferences, then opens the main screen on its home tab and
 * finishes this screen.
 */
package com.galrafen.wangw.activity.guide

import android.os.Bundle
import android.view.View
import com.galrafen.wangw.R
import com.galrafen.wangw.base.BaseActivity
import com.galrafen.wangw.base.MyApplication
import com.galrafen.wangw.utils.ActivityRouter
import com.galrafen.wangw.utils.ConfigKeys
import com.galrafen.wangw.utils.PreferenceUtils

/**
 * The first-run page. Leaving it stores the guide flag, so later starts go home, and asks the
 * Mine page for its money guide (guide-show key 0).
 */
class GuideActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_guide)
        // The activity itself is the listener, so BaseActivity.onClick passes this tap on to
        // onClickView below.
        findViewById<View>(R.id.guide_enter).setOnClickListener(this)
    }

    override fun onClickView(v: View?) {
        PreferenceUtils.putString(MyApplication.appContext, ConfigKeys.guideFlagKey(), "1")
        PreferenceUtils.putInt(MyApplication.appContext, ConfigKeys.getGuideShowKey(), 0)
        ActivityRouter.getInstance().toHome(this)
    }
}
