/*
 * Lists the application's bookmarks and lets the user open or delete one, with a tinted toolbar
 * and an optional ad banner. onCreate takes the bookmark array from ReaderApplication and shares
 * it with the inner adapter, which draws each row through a view holder. Opening copies the chosen
 * bookmark into an intent for BookReaderActivity. Deleting cuts that entry out of the
 * "~~"-separated string in shared preferences, then reloads the array from the application and
 * installs a new adapter so the list matches.
 */
package com.sylanix.apps.tamil.leaders

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.PorterDuff
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.sylanix.apps.tamil.leaders.data.BookmarkData

class BookmarkActivity : AppCompatActivity() {

    private lateinit var app : ReaderApplication
    /**
     * The adapter and both actions index this array by list position, and deleteBookmarks assumes
     * position n here matches the nth "~~" entry in the stored string.
     */
    private lateinit var bookmarks: Array<BookmarkData>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bookmarks)

        app = application as ReaderApplication
        bookmarks = app.bookmarks

        // Runs only after app and bookmarks are assigned, since it reads both lateinit fields.
        adBannerVisibility()

        val colorAccent = ContextCompat.getColor(this, R.color.colorAccent)

        findViewById<Toolbar>(R.id.bookmarks_toolbar).title = "Bookmarks"
        findViewById<Toolbar>(R.id.bookmarks_toolbar).setTitleTextColor(colorAccent)

        val backBtnDrawable =
            ContextCompat.getDrawable(this, R.drawable.btn_back_material)
        // API 29 and later take a BlendModeColorFilter, while older versions use the PorterDuff
        // overload; SRC_ATOP tints only the drawable's opaque pixels with the accent colour.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            backBtnDrawable?.colorFilter =
                BlendModeColorFilter(colorAccent, BlendMode.SRC_ATOP)
        } else backBtnDrawable?.setColorFilter(
            colorAccent,
            PorterDuff.Mode.SRC_ATOP
        )
        findViewById<Toolbar>(R.id.bookmarks_toolbar).navigationIcon = backBtnDrawable

        // A tap on the back icon, or anywhere else on the toolbar, closes the screen.
        findViewById<Toolbar>(R.id.bookmarks_toolbar).setNavigationOnClickListener {
            finish()
        }
        findViewById<Toolbar>(R.id.bookmarks_toolbar).setOnClickListener {
            finish()
        }

        // When the adapter count is zero, the list shows the "not available" text in its place.
        findViewById<ListView>(R.id.bookmarks_list).emptyView =
            findViewById(R.id.bookmarks_not_available_text)
        findViewById<ListView>(R.id.bookmarks_list).adapter = BookmarksAdapter()
        findViewById<ListView>(R.id.bookmarks_list).onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The tapped position is captured by both actions, so whichever one the user picks
                // acts on the same row.
                askUser(this@BookmarkActivity, "Please Select", "What do you want to do?",
                    Pair("Open") { openBookmarks(position) },
                    Pair("Delete") { deleteBookmarks(position) },
                )
            }
        }
    }

    private fun adBannerVisibility() {
        // The banner shows only when ads are still on and at least one bookmark exists; otherwise
        // GONE hides it and frees its space.
        if (!app.adsRemoved && bookmarks.isNotEmpty()) {
            showBanner(this, findViewById(R.id.store_bookmark_ad_banner))
        } else {
            findViewById<LinearLayout>(R.id.store_bookmark_ad_banner).visibility = View.GONE
        }
    }

    fun openBookmarks(position: Int) {
        val intent = Intent(this, BookReaderActivity::class.java)

        val bm = bookmarks[position]
        bm.setValuesToIntent(intent)
        // Sets the application's current book before the reader is started.
        app.setBookData(bookmarks[position].bookId)
        startActivity(intent)
    }

    fun deleteBookmarks(index : Int) {
        val sp = getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)

        // An absent preference yields an empty string, which split turns into a single empty
        // entry.
        val bookmarksStr = sp.getString("PrefBookmarks", "")!!.trim()
        Log.e("WHILOGS", bookmarksStr)
        val bookmarkStrList = bookmarksStr.split("~~").toMutableList()

        var searchStr = bookmarkStrList[index]
        // With several bookmarks, the removed span includes one separator: the one after the first
        // entry, or the one before any later entry, so no stray "~~" is left; a single bookmark is
        // removed alone.
        if (bookmarks.size > 1) {
            searchStr = if (index == 0) bookmarkStrList[index] + "~~" else "~~" + bookmarkStrList[index]
        }

        // Only the entry's own place is cut: an equal or longer entry elsewhere stays.
        val start = (bookmarkStrList.take(index).sumOf { it.length + 2 } - 2).coerceAtLeast(0)
        // start adds each earlier entry's length plus its 2-character separator, then steps back 2
        // onto the separator before this entry; e.g. "a~~bb~~c" at index 1 gives start 1 and
        // removes "~~bb", leaving "a~~c", and at index 0 it gives -2, coerced to 0, removing
        // "a~~".
        val updatedStr = bookmarksStr.removeRange(start, start + searchStr.length)
        val editor : SharedPreferences.Editor = sp.edit()
        editor.putString("PrefBookmarks", updatedStr)
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        editor.apply()

        showMessage(this, "Bookmarks", "The bookmarked page has been deleted from your favorites list.") {
        }

        // The array is reloaded and a new adapter set, so row count and content come from it; the
        // banner is hidden once nothing is left.
        bookmarks = app.bookmarks
        if (bookmarks.isEmpty())
            findViewById<LinearLayout>(R.id.store_bookmark_ad_banner).visibility = View.GONE
        findViewById<ListView>(R.id.bookmarks_list).adapter = BookmarksAdapter()
    }

    /**
     * Data adapter for the bookmarks list.
     */
    private inner class BookmarksAdapter : ArrayAdapter<String>(
        this@BookmarkActivity,
        R.layout.fragment_bookmark
    ) {

        /**
         * The count comes from the activity's array, not from the ArrayAdapter's own list, which
         * is never filled.
         */
        override fun getCount(): Int {
            return bookmarks.size
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view: View
            val viewHolder: ViewHolder

            val bookmark = bookmarks[position]

            // A new row is inflated and its views are looked up once; a recycled row reuses the
            // holder kept in its tag.
            if (convertView == null) {
                view = layoutInflater.inflate(R.layout.fragment_bookmark, parent, false)
                viewHolder = ViewHolder()
                viewHolder.thumbnail = view.findViewById(R.id.fragment_book_thumbnail_img)
                viewHolder.sectionView = view.findViewById(R.id.fragment_section_title)
                viewHolder.chapterView = view.findViewById(R.id.fragment_chapter_title)
                viewHolder.contentView = view.findViewById(R.id.fragment_book_content)
                view.tag = viewHolder
            } else {
                view = convertView
                viewHolder = convertView.tag as ViewHolder
            }

            showImage(this@BookmarkActivity, "https://books-cdn.example/books/store/tamil/${bookmark.bookId}.png", viewHolder.thumbnail)

            viewHolder.sectionView.text = bookmark.sectionTitle
            viewHolder.chapterView.text = bookmark.chapterTitle
            viewHolder.contentView.text = bookmark.content

            return view
        }
    }

    /**
     * Keeps one row's four views so that binding does no lookups.
     */
    private class ViewHolder {
        lateinit var thumbnail: ImageView
        lateinit var sectionView: TextView
        lateinit var chapterView: TextView
        lateinit var contentView: TextView
    }
}
