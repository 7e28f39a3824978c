/*
 * Covers the reader's core paths: first launch through the gesture tour, page turns by swipe
 * across chapter and section limits, saving and resuming the position, opening in landscape, and
 * the layout engine splitting text into pages. All but the first test open the reader through
 * openReader, which marks the tour as seen. The first test starts from the launcher, so the tour
 * appears and must be closed before a chapter is loaded.
 */
package com.sylanix.apps.tamil.leaders

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import android.widget.Button
import com.sylanix.apps.tamil.leaders.dialog.TourDialog
import com.sylanix.apps.tamil.leaders.reader.data.CommandVO
import com.sylanix.apps.tamil.leaders.reader.utils.RenderingEngine
import com.sylanix.apps.tamil.leaders.view.PaperView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ReaderTest {

    @Test
    fun launcherOpensTheLastReadBookAfterTheTour() {
        // The launcher loads the book data, starts the reader and finishes itself. Its started
        // intent is then handed to the reader, as Android would do.
        val launcher = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        val started = shadowOf(launcher).nextStartedActivity
        assertTrue(launcher.isFinishing)
        assertEquals("2024", (launcher.application as ReaderApplication).bookData!!.published)

        val reader = Robolectric.buildActivity(BookReaderActivity::class.java, started).setup().get()
        idle()
        val tour = ShadowDialog.getLatestDialog() as TourDialog
        // No chapter is loaded while the tour is showing. Closing the tour lets the first page
        // load.
        assertNull(reader.chapter)
        tour.findViewById<Button>(R.id.tour_close).performClick()
        idle()

        assertEquals(listOf(1016, 1, 1, 0), listOf(reader.bookId, reader.sectionId, reader.chapterId, reader.pageId))
        val pages = reader.chapter!!.pages.size
        assertTrue(pages > 1)
        assertEquals(View.VISIBLE, reader.findViewById<View>(R.id.book_reader_page_animator).visibility)
        val canvas = Canvas()
        reader.findViewById<PaperView>(R.id.book_reader_left_page).draw(canvas)
        // A bare Canvas is enough here, because the shadow records each drawText call. The
        // recorded texts are joined so the test can check for the expected word and a page counter
        // of the form 1 / total.
        val drawn = shadowOf(canvas).let { c -> (0 until c.textHistoryCount).joinToString("|") { c.getDrawnTextEvent(it).text } }
        assertTrue(drawn, drawn.contains("தொலைநோக்குப்") && drawn.contains("1 / $pages"))
    }

    @Test
    fun swipesAndTapsTurnPagesAcrossChaptersAndSections() {
        // Chapter 3 is the last chapter of section 1, so running past its last page should move on
        // to section 2, chapter 1.
        val reader = openReader(Intent().putExtra("SectionId", 1).putExtra("ChapterId", 3))
        nextPage(reader)
        assertEquals(1, reader.pageId)
        previousPage(reader)
        assertEquals(0, reader.pageId)
        // Taking pages.size forward turns from page 0 goes one step past the last page.
        repeat(reader.chapter!!.pages.size) { nextPage(reader) }
        assertEquals(listOf(2, 1, 0), listOf(reader.sectionId, reader.chapterId, reader.pageId))
        previousPage(reader)
        // Going back from the first page of a section lands on the last page of the previous
        // chapter, not on its first page.
        assertEquals(listOf(1, 3, reader.chapter!!.pages.size - 1), listOf(reader.sectionId, reader.chapterId, reader.pageId))

        val start = openReader(Intent().putExtra("SectionId", 1).putExtra("ChapterId", 1))
        // Section 1, chapter 1, page 0 is the start of the book, and section 2, chapter 2 is its
        // last chapter.
        previousPage(start)
        assertEquals("You are at beginning of the book", ShadowToast.getTextOfLatestToast())
        val end = openReader(Intent().putExtra("SectionId", 2).putExtra("ChapterId", 2))
        repeat(end.chapter!!.pages.size) { nextPage(end) }
        assertEquals("You are at end of the book", ShadowToast.getTextOfLatestToast())

        // a short tap shows the menu bar, another hides it
        swipe(end, 100f, 100f)
        assertTrue(end.isMenuShown)
        swipe(end, 100f, 100f)
        assertFalse(end.isMenuShown)
    }

    @Test
    fun leavingStoresThePositionAndReopeningResumes() {
        // The tour flag is set by hand because this reader is built directly, so the test can
        // drive its lifecycle itself.
        prefs().edit().putBoolean("GestureHelpShown", true).commit()
        val controller = Robolectric.buildActivity(BookReaderActivity::class.java, Intent().putExtra("ChapterId", 2)).setup()
        idle()
        nextPage(controller.get())
        // The test expects the position to be stored during this teardown, since the next reader
        // is opened with no extras.
        controller.pause().stop().destroy()

        val reader = openReader()
        // Reopened with an empty intent, the reader resumes at section 1, chapter 2, page 1.
        assertEquals(listOf(1, 2, 1), listOf(reader.sectionId, reader.chapterId, reader.pageId))
    }

    @Test
    fun passedOrSavedOrientationOpensTheReaderInLandscape() {
        val reader = openReader(Intent().putExtra("ScreenOrientation", true))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, reader.requestedOrientation)
        // screenWidth and screenHeight follow the requested orientation, so landscape makes the
        // width the larger of the two.
        assertTrue(reader.screenWidth > reader.screenHeight)

        prefs().edit().putBoolean("LastReadOrientation", true).commit()
        // Without the extra, the saved LastReadOrientation flag alone selects landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, openReader().requestedOrientation)
    }

    @Test
    fun layoutKeepsEveryWordAcrossPagesAndLeavesImagesOutOfBooksWithout() {
        // The engine is built with a plain Paint and fixed sizes, so layout runs without an
        // activity.
        val engine = RenderingEngine(Paint(), 5f, 30f, 25f, 20f, 15f, 200f, Color.BLACK, Color.GRAY, 4f, 0f, false)
        val words = (1..300).joinToString(" ") { "word$it" }
        val commands = listOf(
            CommandVO(CommandType.ChapterTitle, "Title"),
            CommandVO(CommandType.Image, "cover.png"),
            CommandVO(CommandType.Paragraph, words)
        )
        val pages = engine.layoutPages(commands, 200f)
        assertTrue(pages.size > 1)
        val laidOut = pages.flatMap { it.commands }
        // Joining every paragraph piece with single spaces must give back the original text, so no
        // word is lost or repeated at a page break.
        assertEquals(words, laidOut.filter { it.type == CommandType.Paragraph }.joinToString(" ") { it.script })
        assertTrue(laidOut.none { it.type == CommandType.Image })
    }
}
