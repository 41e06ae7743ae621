/*
 * Checks the my-documents screen. A document uploaded under this install's user folder is listed,
 * downloaded into the output folder and then deleted. An empty folder shows the empty state, and
 * denied storage permission keeps the screen from opening.
 */
package com.selvinex.word

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.selvinex.word.activitys.DocumentActivity
import com.selvinex.word.activitys.MineActivity
import com.selvinex.word.utils.MathUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

class DocumentTest : AppTest() {

    /**
     * Opens the first row's operation dialog, then taps the given option in the latest shown
     * dialog.
     */
    private fun operate(documents: DocumentActivity, id: Int) {
        documents.findViewById<RecyclerView>(R.id.recyclerView).getChildAt(0).findViewById<View>(R.id.edit_click).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(id).performClick()
    }

    @Test
    fun myDocumentsListDownloadAndDelete() {
        // Documents are keyed by the install id, so this one belongs to this install.
        val key = "user/" + MathUtils.getBlueId(app) + "/计划.docx"
        App.ossClouds.upLoading(key, "plan".toByteArray())
        click(launch<MineActivity>(), R.id.fileClick)
        val documents = follow<DocumentActivity>()
        assertEquals(listOf("计划.docx"), titles(documents.window.decorView, R.id.item_name))

        operate(documents, R.id.download_click)
        // The download is done once the toast names the output folder; the file then holds the
        // uploaded bytes.
        waitUntil { toast() == "已保存至" + App.outPutPath }
        assertEquals("plan", File(App.outPutPath, "计划.docx").readText())

        operate(documents, R.id.delete_click)
        waitUntil { documents.findViewById<View>(R.id.nullLayout).visibility == View.VISIBLE }
        // Deleting removes the object from storage, not only the row.
        assertEquals(emptyList<String>(), App.ossClouds.obtainList("user/" + MathUtils.getBlueId(app)))
    }

    @Test
    fun noDocumentShowsTheEmptyState() {
        val documents = launch<DocumentActivity>()
        waitUntil { documents.findViewById<View>(R.id.nullLayout).visibility == View.VISIBLE }
        assertEquals(View.GONE, documents.findViewById<View>(R.id.refresh).visibility)
    }

    @Test
    fun documentsDoNotOpenWithoutStoragePermission() {
        shadowOf(app).denyPermissions(*App.mPermission)
        click(launch<MineActivity>(), R.id.fileClick)
        assertEquals("请给予必要权限", toast())
        // After the denial toast, no activity has been started.
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
