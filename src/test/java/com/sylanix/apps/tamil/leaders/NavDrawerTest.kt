/*
 * Drives the reader's section-and-chapter drawer: its header, which group is expanded, which
 * chapter row is highlighted, and how tapping a chapter or turning back a page moves both. The
 * highlight is read from a child view that the adapter builds, by comparing its background colour
 * with the accent colour. Opening and closing the drawer are animated, so the test steps the slide
 * by hand before it checks the drawer state.
 */
package com.sylanix.apps.tamil.leaders

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.ExpandableListView
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NavDrawerTest {

    @Test
    fun drawerListsTheSectionsAndOpensATappedChapter() {
        val app = RuntimeEnvironment.getApplication() as ReaderApplication
        // Loads book 1016 into the application so the header title can be compared with it.
        app.setBookData(1016)
        val reader = openReader(Intent().putExtra("ChapterId", 2))
        assertEquals(app.bookData!!.title, reader.findViewById<TextView>(R.id.book_reader_nav_drawer_title).text)
        assertEquals("2024", reader.findViewById<TextView>(R.id.book_reader_nav_drawer_year_txt).text)

        val list = reader.findViewById<ExpandableListView>(R.id.book_reader_nav_drawer_list)
        val adapter = reader.navMenuAdapter!!
        // A row counts as marked when its background is a ColorDrawable in the accent colour. Any
        // other drawable type fails the cast instead of returning false.
        fun marked(group: Int, child: Int) =
            (adapter.getChildView(group, child, false, null, list).background as ColorDrawable).color ==
                reader.getColor(R.color.colorAccent)
        assertEquals(2, adapter.groupCount)
        // The reader opened at section 1, chapter 2, so only group 0 is expanded and child 1 is
        // marked.
        assertTrue(list.isGroupExpanded(0) && !list.isGroupExpanded(1))
        assertTrue(marked(0, 1) && !marked(0, 0))

        val drawer = reader.findViewById<DrawerLayout>(R.id.drawerLayout)
        // the host draws no frames: the drawer's slide is stepped by hand
        fun settle() = repeat(30) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            drawer.computeScroll()
        }
        reader.findViewById<View>(R.id.book_reader_menu_nav_drawer).performClick()
        settle()
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT))

        // expanding section 2 collapses section 1; tapping its first chapter opens it
        list.expandGroup(1)
        assertFalse(list.isGroupExpanded(0))
        // The list counts group headers as rows, so the flat position is derived from the packed
        // group-and-child position.
        val position = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0))
        list.performItemClick(null, position, 0)
        settle()
        // Group 1, child 0 is section 2, chapter 1, because the ids are one-based. The chapter
        // opens at page 0.
        assertEquals(listOf(2, 1, 0), listOf(reader.sectionId, reader.chapterId, reader.pageId))
        assertTrue(marked(1, 0) && !marked(0, 1))
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT))

        // turning back into section 1 moves the mark and the expanded section with it
        previousPage(reader)
        // Going back from the first page of section 2, chapter 1 lands in chapter 3 of section 1,
        // the last chapter there, which is child index 2.
        assertEquals(listOf(1, 3), listOf(reader.sectionId, reader.chapterId))
        assertTrue(marked(0, 2) && list.isGroupExpanded(0) && !list.isGroupExpanded(1))
    }
}
