/*
 * Reacts to a section being expanded in the drawer's list.
 */
package com.sylanix.apps.tamil.leaders

import android.widget.ExpandableListView

/**
 * Keeps one section expanded: expanding a section collapses the others.
 */
internal class NavGroupExpandListener(private val runnable: PrepareNavDrawerRunnable) : ExpandableListView.OnGroupExpandListener {

    override fun onGroupExpand(groupPosition: Int) {
        val activity = runnable.activity
        val list = activity.findViewById<ExpandableListView>(R.id.book_reader_nav_drawer_list)
        // Collapsing a group that is not expanded does nothing, so every other group can be
        // collapsed without checking.
        for (group in 0 until list.expandableListAdapter.groupCount) {
            if (group != groupPosition) list.collapseGroup(group)
        }
        activity.lastExpandedPosition = groupPosition
    }
}
