/*
 * Fills the book reader's navigation drawer from the book metadata. It builds a NavMenuAdapter for
 * the current section and chapter and opens that section. It adds listeners that receive this
 * runnable, header and footer views, and the cover image, title and year, then asks the activity
 * to prepare its menus.
 */
package com.sylanix.apps.tamil.leaders

import android.widget.ExpandableListView
import android.widget.TextView
import com.sylanix.apps.tamil.leaders.view.NavMenuAdapter

internal class PrepareNavDrawerRunnable(val activity: BookReaderActivity) : Runnable {

    override fun run() {
        // Requires bookMeta to be set before run; if it is null, this line throws.
        val bookData = activity.bookMeta!!

        // set the adapter
        activity.navMenuAdapter = NavMenuAdapter(activity, bookData, activity.sectionId, activity.chapterId)
        activity.findViewById<ExpandableListView>(R.id.book_reader_nav_drawer_list).setAdapter(activity.navMenuAdapter)

        // expand the current section
        activity.findViewById<ExpandableListView>(R.id.book_reader_nav_drawer_list).expandGroup(activity.sectionId - 1)

        // child click and group expand listeners
        activity.findViewById<ExpandableListView>(R.id.book_reader_nav_drawer_list).setOnChildClickListener(NavChildClickListener(this))
        activity.findViewById<ExpandableListView>(R.id.book_reader_nav_drawer_list).setOnGroupExpandListener(NavGroupExpandListener(this))

        // add header and footer views
        activity.findViewById<ExpandableListView>(R.id.book_reader_nav_drawer_list)
            .addHeaderView(activity.layoutInflater.inflate(R.layout.nav_menu_header, null))
        activity.findViewById<ExpandableListView>(R.id.book_reader_nav_drawer_list)
            .addFooterView(activity.layoutInflater.inflate(R.layout.nav_menu_footer, null))

        // prepare header
        val imgUrl = "https://cdn.example/books/store/tamil/${bookData.id}.png"
        showImage(activity, imgUrl, activity.findViewById(R.id.book_reader_nav_drawer_img))
        activity.findViewById<TextView>(R.id.book_reader_nav_drawer_title).text = bookData.title
        // When app.bookData is null, the year view keeps whatever text its layout gives it.
        if (activity.app.bookData != null)
            activity.findViewById<TextView>(R.id.book_reader_nav_drawer_year_txt).text =  activity.app.bookData!!.published

        // prepare menus
        activity.prepareMenus()
    }

}
