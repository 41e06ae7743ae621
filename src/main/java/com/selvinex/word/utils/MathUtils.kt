package com.selvinex.word.utils

import android.content.Context
import com.selvinex.lib_base.utils.SPUtil
import java.util.UUID

/**
 * getBlueId gives 32 hex characters, a UUID without dashes; clearing the app's data makes a new
 * one.
 */
object MathUtils {

    /** A stable id of this install: made once, then kept. */
    fun getBlueId(context: Context): String =
        SPUtil.getString(context, "blue_id", "blue_id_key")
            ?: UUID.randomUUID().toString().replace("-", "")
                .also { SPUtil.save(context, "blue_id", "blue_id_key", it) }
}
