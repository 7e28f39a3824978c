/*
 * Shared helpers for these Robolectric tests: access to the app's preferences, running the main
 * looper, opening the reader, simulating swipes, polling for background results and pressing
 * dialog buttons. Most helpers end by idling the main looper, so callers can check the result of
 * an action straight away.
 */
package com.sylanix.apps.tamil.leaders

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import androidx.appcompat.widget.Toolbar
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

internal fun prefs(): SharedPreferences =
    RuntimeEnvironment.getApplication().getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)

internal fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Opens the reader as a returning user, who has seen the tour, and waits for its page. */
internal fun openReader(intent: Intent = Intent()): BookReaderActivity {
    prefs().edit().putBoolean("GestureHelpShown", true).commit()
    // setClass points the intent at the reader and keeps any extras already on it.
    intent.setClass(RuntimeEnvironment.getApplication(), BookReaderActivity::class.java)
    val reader = Robolectric.buildActivity(BookReaderActivity::class.java, intent).setup().get()
    idle()
    return reader
}

/** A finger put down at fromX and lifted at toX on the page. */
internal fun swipe(reader: BookReaderActivity, fromX: Float, toX: Float) {
    val pages = reader.findViewById<View>(R.id.book_reader_page_animator)
    // Both events are at y = 100 and 10 ms apart, so only the x positions differ. A long
    // horizontal distance reads as a swipe, and equal x values read as a tap.
    pages.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 100f, 0))
    pages.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, toX, 100f, 0))
    idle()
}

/**
 * Moving from 300 to 20 is a right-to-left swipe, which turns forward. previousPage reverses it.
 */
internal fun nextPage(reader: BookReaderActivity) = swipe(reader, 300f, 20f)

internal fun previousPage(reader: BookReaderActivity) = swipe(reader, 20f, 300f)

/** Runs the main looper until a background thread's answer has arrived. */
internal fun waitFor(condition: () -> Boolean) {
    // Makes up to 400 rounds of 25 ms, about ten seconds, before failing. The sleep gives the
    // background thread time to progress between idles.
    repeat(400) {
        idle()
        if (condition()) return
        Thread.sleep(25)
    }
    fail("timed out")
}

internal fun latestAlert(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

internal fun clickAlert(which: Int) {
    // which is one of the DialogInterface button constants, such as BUTTON_POSITIVE or
    // BUTTON_NEGATIVE.
    latestAlert().getButton(which).performClick()
    idle()
}

/** Taps the toolbar's back arrow. */
internal fun tapBack(toolbar: Toolbar) {
    (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.filterIsInstance<ImageButton>().single().performClick()
}
