/*
 * Searches every section of one book for a keyword and lists the matching lines, opening the
 * reader at a match's chapter when one is tapped. onCreate reads the book id and keyword from the
 * intent and styles the toolbar. It then scans each section file on a background thread and
 * records at most one hit per chapter. The hits are stored in the searches field on the main
 * thread, and the adapter and banner check both read that field, so they must run only after the
 * post assigns it.
 */
package com.sylanix.apps.tamil.leaders

import android.content.Intent
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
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
import com.sylanix.apps.tamil.leaders.data.BookSearchData
import java.util.Locale

class BookSearchActivity : AppCompatActivity() {
    lateinit var app: ReaderApplication
    /**
     * Stays -1 when the BOOK_ID extra is missing, and is passed unchanged to loadBookMeta and
     * openBookFile.
     */
    var bookId: Int = -1
    /**
     * Assigned only inside the posted block; as a lateinit property, reading it earlier throws.
     */
    lateinit var searches: Array<BookSearchData>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_book_search)
        app = application as ReaderApplication
        bookId = intent.getIntExtra("BOOK_ID", -1)
        val keyword = intent.getStringExtra("KEYWORD")
        val color = ContextCompat.getColor(this, R.color.colorAccent)

        // A missing keyword is concatenated as the text "null".
        findViewById<Toolbar>(R.id.book_search_toolbar).title = "Results for '" + keyword + "'"

        // Title Color
        findViewById<Toolbar>(R.id.book_search_toolbar).setTitleTextColor(color)

        // Toolbar Back-Arrow Color
        val upArrow = ContextCompat.getDrawable(
            this,
            R.drawable.btn_back_material
        )
        // BlendModeColorFilter needs API 29, so older devices use the PorterDuff overload; both
        // tint the arrow with the accent color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            upArrow?.colorFilter =
                BlendModeColorFilter(
                    color,
                    BlendMode.SRC_ATOP
                )
        } else {
            upArrow?.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        }
        findViewById<Toolbar>(R.id.book_search_toolbar).navigationIcon = upArrow
        // A tap on the back icon, or anywhere else on the toolbar, closes the screen.
        findViewById<Toolbar>(R.id.book_search_toolbar).setNavigationOnClickListener {
            finish()
        }
        findViewById<Toolbar>(R.id.book_search_toolbar).setOnClickListener {
            finish()
        }

        val listView = findViewById<ListView>(R.id.book_search_list)
        // The empty view shows while the adapter is null or empty, so the layout's text is visible
        // during the scan.
        listView.emptyView = findViewById<TextView>(R.id.book_search_not_available_text)


        val handler = Handler(Looper.getMainLooper())
        // The book is scanned on a worker thread; the results are shown back on the main thread.
        Thread(object: Runnable {
            override fun run() {
                val book = app.loadBookMeta(bookId)
                val allSearches: MutableList<BookSearchData> = mutableListOf()

                val lowercaseKeyword = keyword?.lowercase(Locale.getDefault())
                // A null book scans nothing and ends with an empty list.
                book?.sections?.forEach { section ->
                    var found = false
                    // Text before any chapter marker counts as chapter 1, and found resets at each
                    // marker, so each chapter contributes at most its first matching line.
                    var chapterId = 1
                    app.openBookFile(bookId, "section" + section.id + ".bml").bufferedReader().forEachLine { line ->
                        if (line.contains("~~chapter~~")) {
                            // A marker such as "~~chapter~~3" splits into "", "chapter", "3",
                            // giving 3; a non-numeric value throws NumberFormatException.
                            chapterId = line.split("~~")[2].toInt()
                            found = false
                        } else if (!found && !line.startsWith("~~") && !line.isEmpty()) {
                            val text = line.lowercase(Locale.getDefault())
                            // The line and the keyword are both lowercased; the KEYWORD extra must
                            // be present, or the !! throws.
                            if (text.contains(lowercaseKeyword!!)) {
                                found = true
                                // chapterId - 1 turns the 1-based marker into an index into
                                // section.chapters, so marker 3 reads chapters[2].
                                allSearches.add(
                                    BookSearchData(
                                        section.title, section.chapters[chapterId - 1],
                                        line.trim(), section.id, chapterId
                                    )
                                )
                            }
                        }
                    }
                }
                // Views may only be touched on the main thread, so the results are posted to the
                // main looper's handler.
                handler.post {
                    searches = allSearches.toTypedArray()
                    adBannerVisibility()
                    // Replaces the placeholder text only when nothing matched.
                    if (searches.isEmpty()) {
                        findViewById<TextView>(R.id.book_search_not_available_text).text = "No results found!.."
                    }

                    listView.adapter = SearchResultsAdapter()
                    listView.onItemClickListener = object : AdapterView.OnItemClickListener {
                        override fun onItemClick(
                            parent: AdapterView<*>?,
                            view: View?,
                            position: Int,
                            id: Long
                        ) {
                            // Positions map directly onto searches, because getCount returns its
                            // size.
                            val searchResult = searches[position]
                            val intent = Intent(this@BookSearchActivity, BookReaderActivity::class.java).apply {
                                putExtra("BookId", bookId)
                                putExtra("SectionId", searchResult.sectionIndex)
                                putExtra("ChapterId", searchResult.chapterIndex)
                                // The reader opens at the chapter's first page, not at the page
                                // holding the matched line.
                                putExtra("PageId", 0)
                            }
                            startActivity(intent)
                        }
                    }
                }
            }
        }).start()
    }

    /**
     * Shows the banner only when ads are not removed and there is at least one result, and hides
     * it otherwise; it reads searches, so it is called only after that field is set.
     */
    internal fun adBannerVisibility() {
        if (!app.adsRemoved) {
            if (searches.isNotEmpty()) {
                showBanner(this, findViewById<LinearLayout>(R.id.store_book_search_ad_banner))
                return
            }
        }
        findViewById<LinearLayout>(R.id.store_book_search_ad_banner).visibility = View.GONE
    }

    private class ViewHolder {
        lateinit var thumbnail: ImageView
        lateinit var sectionView: TextView
        lateinit var chapterView: TextView
        lateinit var contentView: TextView
    }

    /**
     * getCount and getView read searches instead of the ArrayAdapter's own list, which stays
     * empty.
     */
    inner class SearchResultsAdapter : ArrayAdapter<String>(this, R.layout.fragment_bookmark) {
        override fun getCount(): Int {
            return searches.size
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var currentConvertView = convertView
            val searchEntry = searches[position]
            val holder: ViewHolder

            // A row is inflated only when there is no recycled view, and its holder is kept in the
            // tag so later calls skip findViewById.
            if (currentConvertView == null) {
                currentConvertView =
                    layoutInflater.inflate(R.layout.fragment_bookmark, parent, false)
                holder = ViewHolder().apply {
                    thumbnail = currentConvertView.findViewById(R.id.fragment_book_thumbnail_img)
                    sectionView = currentConvertView.findViewById(R.id.fragment_section_title)
                    chapterView = currentConvertView.findViewById(R.id.fragment_chapter_title)
                    contentView = currentConvertView.findViewById(R.id.fragment_book_content)
                }
                currentConvertView.tag = holder
            } else {
                holder = currentConvertView.tag as ViewHolder
            }

            searchEntry.let {
                // Every row loads the same thumbnail, chosen by bookId.
                showImage(this@BookSearchActivity,
                    "https://books-cdn.example/books/store/tamil/" + bookId + ".png", holder.thumbnail)
                holder.sectionView.text = it.sectionTitle
                holder.chapterView.text = it.chapterTitle
                holder.contentView.text = it.lineContent
            }
            // The view is non-null here, because it was either recycled or just inflated.
            return currentConvertView!!
        }
    }
}
