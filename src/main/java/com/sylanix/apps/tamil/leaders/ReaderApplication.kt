/*
 * Holds the app-wide reader state: the current book's meta, read from a JSON file, plus the
 * settings and bookmarks kept in shared preferences. Book files come either from the bundled
 * assets or from a per-book folder in filesDir, and every read goes through openBookFile.
 * Bookmarks are decoded again on each read of the property, so changes to the stored string show
 * up at once.
 */
package com.sylanix.apps.tamil.leaders

import android.app.Application
import android.content.SharedPreferences
import com.sylanix.apps.tamil.leaders.data.BookMeta
import com.sylanix.apps.tamil.leaders.data.BookSection
import com.sylanix.apps.tamil.leaders.data.BookmarkData
import org.json.JSONObject
import java.io.File
import java.io.InputStream

class ReaderApplication : Application() {

    /**
     * Lazy because preferences need the base context, which is attached only after the application
     * object is constructed.
     */
    private val pref: SharedPreferences by lazy { getSharedPreferences("sylanix.reader.pref", MODE_PRIVATE) }

    /** The book the reader was opened for, with its published year. */
    var bookData: BookMeta? = null

    /** Set once the ads have been removed; nothing in this app sets it. */
    val adsRemoved: Boolean
        get() = pref.getBoolean("AdsRemoved", false)

    /**
     * The stored bookmarks in stored order, since their positions are the delete indices. Each
     * entry is book~section~section title~chapter~chapter title~page~background~font size~font
     * face~orientation~text.
     */
    val bookmarks: Array<BookmarkData>
        get() = pref.getString("PrefBookmarks", "")!!.trim().split("~~").filter { it.isNotEmpty() }.map {
            // An empty string yields no records. Records split on ~~ and fields on ~, with at most
            // 11 fields, so the text may hold single tildes. "1016~1~S~1~C~0~1~2~0~false~text" is
            // book 1016, section 1, chapter 1, page 0, background 1, size 2, face 0.
            val f = it.split("~", limit = 11)
            // Anything but "true" reads as false for the orientation. A ten-field record gets
            // empty text, and a bad number throws out of the getter.
            BookmarkData(
                f[0].toInt(), f[1].toInt(), f[2], f[3].toInt(), f[4], f[5].toInt(),
                f[6].toInt(), f[7].toInt(), f[8].toInt(), f[9].toBoolean(), f.getOrElse(10) { "" }
            )
        }.toTypedArray()

    fun setBookData(bookId: Int) {
        bookData = loadBookMeta(bookId)
    }

    /**
     * Opens a file of the book: book 1016 is bundled in the assets, every other book is read from
     * filesDir/<bookId>/.
     */
    fun openBookFile(bookId: Int, name: String): InputStream =
        if (bookId == 1016) assets.open(name) else File(filesDir, "$bookId/$name").inputStream()

    /** Reads the book's meta file, or null when the book is not here. */
    fun loadBookMeta(bookId: Int): BookMeta? {
        return try {
            // use closes the stream once it is read. The JSON needs id, title, published,
            // hasImages and sections, and each section needs an id, a title and its chapter
            // titles.
            val json = JSONObject(openBookFile(bookId, "meta.json").bufferedReader().use { it.readText() })
            val sections = json.getJSONArray("sections")
            BookMeta(
                json.getInt("id"), json.getString("title"), json.getString("published"),
                json.getBoolean("hasImages"),
                List(sections.length()) { i ->
                    val section = sections.getJSONObject(i)
                    val chapters = section.getJSONArray("chapters")
                    BookSection(section.getInt("id"), section.getString("title"), List(chapters.length()) { chapters.getString(it) })
                }
            )
        } catch (e: Exception) {
            // A missing file, bad JSON or a missing key all end here as null.
            log("Book $bookId could not be loaded: $e")
            null
        }
    }

    fun hasUserShownGestureHelp(): Boolean = pref.getBoolean("GestureHelpShown", false)

    fun userHasShownGestureHelp() {
        pref.edit().putBoolean("GestureHelpShown", true).apply()
    }

    fun hasLocalAssetFile(dir: String, fileName: String): Boolean = File(dir, fileName).exists()
}
