/*
 * Confirm-button handler for the bottom-menu "qq" dialog: it dismisses the dialog, then passes the
 * stored url and the fragment's current activity to ToastUtils.openQq.
 */
package com.galrafen.wangw.activity.fragment

import android.content.DialogInterface

import com.galrafen.wangw.utils.ToastUtils

class OpenQqDialogListener (
    private val url: String,
    private val fragment: MineFragment,
    private val position: Int
) : DialogInterface.OnClickListener {


    override fun onClick(dialogInterface: DialogInterface?, which: Int) {
        dialogInterface?.run { dismiss() }
        ToastUtils.openQq(fragment.activity,url)
    }
}
