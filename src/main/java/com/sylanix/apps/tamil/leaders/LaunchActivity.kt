/*
 * Picks the book to open from the stored last-read id, using 1016 when none is stored. It loads
 * that book's meta into the application and starts the reader.
 */
package com.sylanix.apps.tamil.leaders

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * The launcher: opens the reader at the last-read book and closes itself.
 */
class LaunchActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val pref = getSharedPreferences("sylanix.reader.pref", MODE_PRIVATE)
        (application as ReaderApplication).setBookData(pref.getInt("LastReadBookId", 1016))
        startActivity(Intent(this, BookReaderActivity::class.java))
        // Finishing here means back from the reader does not return to this screen.
        finish()
    }
}
