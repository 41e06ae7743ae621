/*
 * Builds a Dialog for the caller to show; the window settings are applied after setContentView.
 */
package com.selvinex.word.utils.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.ViewGroup

object PopUpDialog {

    /** A dialog showing the layout across the whole width, placed by gravity. */
    fun btmMatchLog(context: Context, layoutId: Int, gravity: Int): Dialog {
        val dialog = Dialog(context)
        dialog.setContentView(layoutId)
        dialog.window?.apply {
            // The transparent background removes the default dialog frame, so only the layout's
            // own drawing shows.
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setGravity(gravity)
        }
        return dialog
    }
}
