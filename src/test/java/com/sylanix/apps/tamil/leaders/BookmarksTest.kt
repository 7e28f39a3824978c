/*
 * Exercises the bookmark flow end to end: pages are bookmarked from the reader, listed in the
 * bookmark screen, reopened and deleted, and the stored PrefBookmarks string is also read and
 * written directly. Each test relies on the shared helpers to open readers with the tour already
 * marked as seen, to run the main looper and to press alert buttons. Bookmarks made by separate
 * readers end up in the same preferences, so the list's order follows the order of the bookmark
 * calls.
 */
package com.sylanix.apps.tamil.leaders

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BookmarksTest {

    /**
     * Taps the reader's bookmark button, checks the wording of the confirmation alert and
     * dismisses it with its positive button. The looper is idled first, so anything the click
     * queued has run before the latest alert is read.
     */
    private fun bookmark(reader: BookReaderActivity) {
        reader.findViewById<View>(R.id.book_reader_menu_bookmark).performClick()
        idle()
        assertEquals("The page has been added to your favorites list.", shadowOf(latestAlert()).message)
        clickAlert(DialogInterface.BUTTON_POSITIVE)
    }

    @Test
    fun bookmarkedPagesAreListedOpenedAndDeleted() {
        // nextPage moves off page 0 before bookmarking, so the first bookmark is on page 1 of
        // chapter 1.
        val first = openReader(Intent().putExtra("ChapterId", 1))
        nextPage(first)
        bookmark(first)
        // The second reader also carries a background and font size, which its list entry must
        // hand back when it is opened.
        val second = openReader(
            Intent().putExtra("SectionId", 2).putExtra("ChapterId", 2)
                .putExtra("BackgroundId", 2).putExtra("FontSize", 3)
        )
        bookmark(second)

        // Built after both bookmarks are stored, so its list already holds them at setup.
        val screen = Robolectric.buildActivity(BookmarkActivity::class.java).setup().get()
        val list = screen.findViewById<ListView>(R.id.bookmarks_list)
        val book = second.bookMeta!!
        // Builds a row from the adapter with no recycled view and reads one of its text fields, so
        // the checks do not depend on the ListView having been laid out.
        fun row(position: Int, id: Int) = list.adapter.getView(position, null, list).findViewById<TextView>(id).text.toString()
        assertEquals(2, list.adapter.count)
        // Row 1 is the second bookmark: sections[1] and chapters[1] match SectionId 2 and
        // ChapterId 2, because the ids are one-based and the lists are zero-based.
        assertEquals(book.sections[1].title, row(1, R.id.fragment_section_title))
        assertEquals(book.sections[1].chapters[1], row(1, R.id.fragment_chapter_title))
        // The row's preview text begins with the first 20 characters of the third command on page
        // 0 of that chapter.
        assertTrue(row(1, R.id.fragment_book_content).startsWith(second.chapter!!.pages[0].commands[2].script.take(20)))
        assertEquals(1, screen.findViewById<LinearLayout>(R.id.store_bookmark_ad_banner).childCount)

        // Open the second: the reader's extras are its page and settings
        shadowOf(list).performItemClick(1)
        // The positive button opens the bookmark rather than deleting it.
        clickAlert(DialogInterface.BUTTON_POSITIVE)
        val opened = shadowOf(screen).nextStartedActivity
        // Expected extras: book 1016, section 2, chapter 2, page 0, background 2 and font size 3,
        // which are the values the second reader was opened with.
        assertEquals(
            listOf(1016, 2, 2, 0, 2, 3),
            listOf("BookId", "SectionId", "ChapterId", "PageId", "BackgroundId", "FontSize").map { opened.getIntExtra(it, -1) }
        )

        // Delete the first, then the last
        shadowOf(list).performItemClick(0)
        // The negative button deletes the entry, and the former row 1 moves up to position 0.
        clickAlert(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(1, list.adapter.count)
        assertEquals(book.sections[1].title, row(0, R.id.fragment_section_title))
        shadowOf(list).performItemClick(0)
        clickAlert(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(0, list.adapter.count)
        // Once the list is empty, the empty-list text shows and the banner is hidden.
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.bookmarks_not_available_text).visibility)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.store_bookmark_ad_banner).visibility)

        tapBack(screen.findViewById<Toolbar>(R.id.bookmarks_toolbar))
        assertTrue(screen.isFinishing)
    }

    @Test
    fun deletingOneOfTheSameBookmarksKeepsTheOthers() {
        // This single entry is joined three times below, using the double-tilde separator between
        // entries.
        val entry = "1016~1~S~1~C~0~1~2~0~false~text"
        prefs().edit().putString("PrefBookmarks", "$entry~~$entry~~$entry").commit()
        val screen = Robolectric.buildActivity(BookmarkActivity::class.java).setup().get()
        // Only one of three identical entries may go, so deletion must work by position and not by
        // matching the text.
        screen.deleteBookmarks(1)
        assertEquals("$entry~~$entry", prefs().getString("PrefBookmarks", null))
    }

    @Test
    fun aTildeInTheBookmarkedTextStaysInTheText() {
        // Everything after the tenth tilde is kept whole as the content, even though it holds
        // another tilde.
        prefs().edit().putString("PrefBookmarks", "1016~2~S~3~C~4~5~1~2~true~a~b").commit()
        // The test expects the application's parsed list to reflect the string just committed.
        val bookmark = (RuntimeEnvironment.getApplication() as ReaderApplication).bookmarks.single()
        assertEquals(listOf(2, 3, 4), listOf(bookmark.sectionId, bookmark.chapterId, bookmark.pageId))
        assertEquals("a~b", bookmark.content)
    }
}
