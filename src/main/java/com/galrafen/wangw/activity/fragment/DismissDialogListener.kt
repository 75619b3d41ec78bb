/*
 * Stateless handler that only dismisses the dialog it is attached to, used for the cancel button.
 */
package com.galrafen.wangw.activity.fragment

import android.content.DialogInterface

object DismissDialogListener : DialogInterface.OnClickListener {

    override fun onClick(dialogInterface: DialogInterface?, which: Int) {
        dialogInterface?.run { dismiss() }
    }
}
