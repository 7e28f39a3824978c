/*
 * Tests searching the book from the reader: the keyword dialog, the intent it starts, the results
 * list, opening a hit, and a search that finds nothing. The search helper does the shared part and
 * waits for the adapter, because results arrive from a background thread. The tests then read the
 * activity's searches list directly.
 */
package com.sylanix.apps.tamil.leaders

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SearchTest {

    private fun search(keyword: String): BookSearchActivity {
        val reader = openReader()
        reader.findViewById<View>(R.id.book_reader_menu_search).performClick()
        idle()
        (shadowOf(latestAlert()).view as EditText).setText(keyword)
        clickAlert(DialogInterface.BUTTON_POSITIVE)
        val intent = shadowOf(reader).nextStartedActivity
        assertEquals(1016, intent.getIntExtra("BOOK_ID", -1))
        assertEquals(keyword, intent.getStringExtra("KEYWORD"))
        val results = Robolectric.buildActivity(BookSearchActivity::class.java, intent).setup().get()
        // The test takes the appearance of an adapter as the sign that the background search has
        // finished.
        waitFor { results.findViewById<ListView>(R.id.book_search_list).adapter != null }
        return results
    }

    @Test
    fun resultsListTheFirstHitOfEachChapterAndOpenIt() {
        val results = search("Leadership")
        // Expected hits are section 1, chapters 1 and 3, and section 2, chapter 2, in book order,
        // with at most one hit per chapter.
        assertEquals(listOf(1 to 1, 1 to 3, 2 to 2), results.searches.map { it.sectionIndex to it.chapterIndex })
        assertTrue(results.searches.all { it.lineContent.lowercase().contains("leadership") })
        val book = (results.application as ReaderApplication).loadBookMeta(1016)!!
        // Both indices are one-based: hit 1, at section 1, chapter 3, takes its title from
        // sections[0].chapters[2].
        assertEquals(book.sections[0].chapters[2], results.searches[1].chapterTitle)
        assertEquals(1, results.findViewById<LinearLayout>(R.id.store_book_search_ad_banner).childCount)

        shadowOf(results.findViewById<ListView>(R.id.book_search_list)).performItemClick(1)
        val opened = shadowOf(results).nextStartedActivity
        assertEquals(BookReaderActivity::class.java.name, opened.component!!.className)
        // Opening a hit starts the reader at page 0 of that chapter, not at the matching line.
        assertEquals(listOf(1016, 1, 3, 0), listOf("BookId", "SectionId", "ChapterId", "PageId").map { opened.getIntExtra(it, -1) })
    }

    @Test
    fun aWordFoundNowhereSaysSo() {
        val results = search("Zebra")
        val text = results.findViewById<TextView>(R.id.book_search_not_available_text)
        assertEquals("No results found!..", text.text)
        assertEquals(View.VISIBLE, text.visibility)
        // With no results, the banner is hidden as well as the list.
        assertEquals(View.GONE, results.findViewById<View>(R.id.store_book_search_ad_banner).visibility)

        tapBack(results.findViewById(R.id.book_search_toolbar))
        assertTrue(results.isFinishing)
    }
}
