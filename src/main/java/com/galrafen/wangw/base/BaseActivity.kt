/*
 * Base for the app's screens. It acts as the click listener for any view that registers it and
 * forwards every click to the abstract onClickView. It also tints the status bar from a color
 * resource and logs through LogUtils.
 */
package com.galrafen.wangw.base

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.View
import com.galrafen.wangw.utils.LogUtils

/**
 * Clicks on views that a screen registers with this activity arrive in onClickView.
 */
abstract class BaseActivity : AppCompatActivity(), View.OnClickListener {

    abstract fun onClickView(v: View?)

    override fun onClick(v: View?) {
        onClickView(v)
    }

    fun initStatusBarColor(colorRes: Int) {
        window.statusBarColor = ContextCompat.getColor(this, colorRes)
    }

    fun mPrint(context: Context, tag: String, msg: String) {
        LogUtils.log(tag, msg)
    }
}
