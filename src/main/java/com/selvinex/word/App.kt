package com.selvinex.word

import android.Manifest
import android.app.Application
import com.selvinex.word.utils.OssClouds

class App : Application() {

    companion object {
        /** The object-storage client every template and document screen lists and loads through. */
        lateinit var ossClouds: OssClouds

        /** The folder DocumentActivity downloads documents into. */
        lateinit var outPutPath: String

        /** Storage permissions checked before a template, an import or the documents open. */
        val mPermission = arrayOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
    }

    override fun onCreate() {
        super.onCreate()
        // Set here, before any activity runs, so every screen finds the lateinit client ready.
        ossClouds = OssClouds(this)
        // getExternalFilesDir gives null when shared storage is unavailable; the app's internal
        // files folder is used then.
        outPutPath = (getExternalFilesDir("word") ?: filesDir).absolutePath
    }
}
