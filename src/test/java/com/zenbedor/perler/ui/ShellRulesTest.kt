/*
 * Checks small shell helpers directly, without any screen. They cover how the history thumbnail
 * cache normalises its keys and what it writes to disk, which URLs count as long images, and how
 * detail image URLs and the pattern URL are built from a note.
 */
package com.zenbedor.perler.ui

import android.content.Context
import android.graphics.Bitmap
import androidx.test.core.app.ApplicationProvider
import com.zenbedor.perler.data.NoteImage
import com.zenbedor.perler.data.NoteInfo
import com.zenbedor.perler.ui.detail.detailImageUrls
import com.zenbedor.perler.ui.detail.isLongImageUrl
import com.zenbedor.perler.ui.detail.perlerImageUrl
import com.zenbedor.perler.util.HistoryThumbnailCache
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShellRulesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test fun historyThumbnailsAreStoredAndFoundUnderTheNormalisedSource() {
        val bitmap = Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888)
        // JSON-escaped and protocol-relative spellings of one URL share one entry.
        HistoryThumbnailCache.remember(context, " https:\\/\\/img.example\\/a.png", bitmap)
        // cached answers from memory alone. load then returns the same bitmap for the https
        // spelling of the URL.
        assertSame(bitmap, HistoryThumbnailCache.cached("//img.example/a.png"))
        assertSame(bitmap, runBlocking { HistoryThumbnailCache.load(context, "https://img.example/a.png") })
        // The disk copy is a small thumbnail in the app's files.
        val files = File(context.filesDir, "history_thumbnails").listFiles().orEmpty()
        assertEquals(1, files.size)
        assertEquals(360, files[0].inputStream().use { android.graphics.BitmapFactory.decodeStream(it) }.width)
    }

    /**
     * Only a path segment named long or a file name ending in _long counts. "long" inside a word
     * or in the query does not.
     */
    @Test fun onlyPathsMarkedLongAreLongImages() {
        assertTrue("https://h.example/long/a.jpg".isLongImageUrl())
        assertTrue("https://h.example/img/a_long.png?size=large".isLongImageUrl())
        assertFalse("https://h.example/img/belong.png".isLongImageUrl())
        assertFalse("https://h.example/img/a.png?long=1".isLongImageUrl())
    }

    @Test fun detailImagesKeepOneEntryPerImageWhenTheNoteUrlIsBlank() {
        // The note's url is blank, so the detail URLs come from the image list as baseUrl plus
        // each image's url plus imgSuffix.
        val note = NoteInfo("1", "t", 1, 1, 0, "", img = listOf(NoteImage("a"), NoteImage("b", grid = 5)), baseUrl = "https://h.example/", imgSuffix = "!s")
        // The pager's index is the image's index, so the shown page and the opened pattern agree.
        assertEquals(listOf("https://h.example/a!s", "https://h.example/b!s"), detailImageUrls(note))
        // The pattern URL for index 1 is baseUrl plus that image's url, without imgSuffix.
        assertEquals("https://h.example/b", perlerImageUrl(note, 1))
    }
}
