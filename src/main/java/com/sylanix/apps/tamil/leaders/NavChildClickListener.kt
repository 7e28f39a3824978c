/*
 * Moves the reader to a chapter picked in the drawer's list.
 */
package com.sylanix.apps.tamil.leaders

import android.view.View
import android.widget.ExpandableListView
import androidx.drawerlayout.widget.DrawerLayout

/**
 * Opens the tapped chapter at its first page, marks it in the drawer and closes the drawer.
 */
internal class NavChildClickListener(private val runnable: PrepareNavDrawerRunnable) : ExpandableListView.OnChildClickListener {

    override fun onChildClick(parent: ExpandableListView, v: View?, groupPosition: Int, childPosition: Int, id: Long): Boolean {
        val activity = runnable.activity
        // List positions are 0-based and ids 1-based, so group 0, child 2 opens section 1, chapter
        // 3.
        activity.sectionId = groupPosition + 1
        activity.chapterId = childPosition + 1
        activity.pageId = 0
        activity.initializeChapter()
        activity.highlightNavMenu()
        activity.findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawers()
        // Returning true tells the list that the click was handled.
        return true
    }
}
