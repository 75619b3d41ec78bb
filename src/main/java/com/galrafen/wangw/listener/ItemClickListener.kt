/*
 * Callback for a row tap, given the clicked view and the row's adapter position.
 */
package com.galrafen.wangw.listener

import android.view.View

interface ItemClickListener {
    fun onItemClick(view: View?, position: Int)
}
