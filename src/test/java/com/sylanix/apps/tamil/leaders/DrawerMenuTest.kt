/*
 * Checks the reader's drawer menu items: reset with its confirmation, the rows that start other
 * activities or external links, the help chooser, and a download that fails. Every tap goes
 * through one helper that clicks, idles the main looper and pops the next intent the reader
 * started, so an item that starts nothing yields null.
 */
package com.sylanix.apps.tamil.leaders

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DrawerMenuTest {

    /**
     * nextStartedActivity consumes the intent, so each call sees only what this tap started.
     */
    private fun tap(reader: BookReaderActivity, id: Int): Intent? {
        reader.findViewById<View>(id).performClick()
        idle()
        return shadowOf(reader).nextStartedActivity
    }

    @Test
    fun resetAsksThenStoresTheDefaultsAndReopensTheReader() {
        val reader = openReader(Intent().putExtra("ChapterId", 2).putExtra("FontSize", 4).putExtra("BackgroundId", 2))
        nextPage(reader)
        tap(reader, R.id.navMenuReset)
        // Cancelling leaves the stored font size at 4, the value the reader was opened with.
        clickAlert(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(4, prefs().getInt("LastReadFontSize", -1))

        tap(reader, R.id.navMenuReset)
        // The positive button resets, and the button on the second alert that follows reopens the
        // reader.
        clickAlert(DialogInterface.BUTTON_POSITIVE)
        assertEquals("Settings have been successfully reset to default.", shadowOf(latestAlert()).message)
        clickAlert(DialogInterface.BUTTON_POSITIVE)
        val reopened = shadowOf(reader).nextStartedActivity
        // Defaults expected after a reset: chapter 1, page 0, font size 2, face 0 and background
        // 1.
        assertEquals(
            listOf(1, 0, 2, 0, 1),
            listOf("ChapterId", "PageId", "FontSize", "FontFace", "BackgroundId").map { reopened.getIntExtra(it, -1) }
        )
    }

    @Test
    fun menuRowsAndIconsOpenTheirTargets() {
        val reader = openReader(Intent().putExtra("SectionId", 2))
        // Last read reopens at section 2, chapter 1, the position this reader opened at, because
        // no ChapterId was passed.
        val lastRead = tap(reader, R.id.navMenuLastRead)!!
        assertEquals(listOf(2, 1), listOf(lastRead.getIntExtra("SectionId", -1), lastRead.getIntExtra("ChapterId", -1)))
        assertEquals(BookmarkActivity::class.java.name, tap(reader, R.id.navMenuBookmark)!!.component!!.className)
        val home = tap(reader, R.id.navMenuHome)!!
        assertEquals(LaunchActivity::class.java.name, home.component!!.className)
        // The check uses equality, so Home must set the clear-top flag and no other flag.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.flags)

        val store = "https://play.google.com/store/apps/details?id=com.sylanix.apps.tamil.leaders"
        assertEquals(store, tap(reader, R.id.navMenuRating)!!.dataString)
        assertEquals("mailto:support@example.com", tap(reader, R.id.navMenuMail)!!.dataString)
        assertTrue(tap(reader, R.id.navMenuFacebook)!!.dataString!!.contains("facebook.com"))
        assertTrue(tap(reader, R.id.navMenuMoreApps)!!.dataString!!.contains("store/apps/developer"))

        // Help offers rating, mail and more apps
        assertNull(tap(reader, R.id.navMenuHelp))
        shadowOf(latestAlert()).clickOnItem(0)
        // Item 0 of the help list opens the same store page as the rating row.
        assertEquals(store, shadowOf(reader).nextStartedActivity.dataString)
    }

    @Test
    fun aDownloadThatCannotBeFetchedSaysSo() {
        val reader = openReader()
        // The test expects the fetch to fail. It polls because the result comes from a background
        // thread.
        reader.findViewById<View>(R.id.navMenuDownloadFonts).performClick()
        waitFor { latestAlert().isShowing && shadowOf(latestAlert()).message == "The download of fonts.zip failed." }
    }
}
