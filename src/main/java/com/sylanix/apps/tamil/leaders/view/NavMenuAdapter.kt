/*
 * Feeds the drawer's expandable list from a book's meta, with sections as groups and chapter
 * titles as their children. Positions are 0-based while sectionId and chapterId are 1-based. Both
 * ids can be changed in place, and rows pick up the new values when they are next bound.
 */
package com.sylanix.apps.tamil.leaders.view

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.TextView
import com.sylanix.apps.tamil.leaders.R
import com.sylanix.apps.tamil.leaders.data.BookMeta

/**
 * The drawer's list: the book's sections, each with its chapter titles; the current chapter is
 * marked.
 */
class NavMenuAdapter(
    private val context: Context,
    private val book: BookMeta,
    var sectionId: Int,
    var chapterId: Int
) : BaseExpandableListAdapter() {

    override fun getGroupCount(): Int = book.sections.size

    override fun getChildrenCount(groupPosition: Int): Int = book.sections[groupPosition].chapters.size

    override fun getGroup(groupPosition: Int): Any = book.sections[groupPosition]

    override fun getChild(groupPosition: Int, childPosition: Int): Any = book.sections[groupPosition].chapters[childPosition]

    override fun getGroupId(groupPosition: Int): Long = groupPosition.toLong()

    /**
     * Child ids repeat across groups, which is why ids are not reported as stable.
     */
    override fun getChildId(groupPosition: Int, childPosition: Int): Long = childPosition.toLong()

    override fun hasStableIds(): Boolean = false

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean = true

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View {
        // These framework layouts have a TextView as their root, so the cast holds for new and
        // recycled views alike.
        val view = (convertView ?: LayoutInflater.from(context)
            .inflate(android.R.layout.simple_expandable_list_item_1, parent, false)) as TextView
        view.text = book.sections[groupPosition].title
        return view
    }

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup): View {
        val view = (convertView ?: LayoutInflater.from(context)
            .inflate(android.R.layout.simple_list_item_1, parent, false)) as TextView
        view.text = book.sections[groupPosition].chapters[childPosition]
        // Section 2, chapter 1 marks group 1, child 0.
        val current = groupPosition == sectionId - 1 && childPosition == chapterId - 1
        // The background is set on every bind, so a recycled row never keeps an old highlight.
        view.setBackgroundColor(if (current) context.getColor(R.color.colorAccent) else Color.TRANSPARENT)
        return view
    }
}
