package com.selvinex.word.net

import android.content.Context

/** The screens' network entry, built with their Context; the screens call none of it yet. */
class Api(val context: Context)
