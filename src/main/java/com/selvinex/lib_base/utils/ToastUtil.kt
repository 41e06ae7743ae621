/*
 * Shows short toasts from any thread, moving calls made off the main thread onto the main looper.
 */
package com.selvinex.lib_base.utils

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast

object ToastUtil {

    /** A short toast, from any thread. */
    fun showShort(context: Context, message: String?) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        } else {
            // Calls showShort again on the main thread, where the first branch shows the toast.
            Handler(Looper.getMainLooper()).post { showShort(context, message) }
        }
    }
}
