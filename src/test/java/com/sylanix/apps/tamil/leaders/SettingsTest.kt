/*
 * Exercises the reading settings dialog and the rotate button: font size and face, page themes
 * including ones whose images must be downloaded, screen brightness behind the write-settings
 * permission, and orientation. Each change goes through the dialog's own widgets, and the main
 * looper is idled so the reader can react. The effect is then read from the reader's views, paint,
 * window or preferences. The assertions on preferences come only after onBackPressed, which is
 * when the tests expect the settings to be stored.
 */
package com.sylanix.apps.tamil.leaders

import android.app.AppOpsManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Process
import android.provider.Settings
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SeekBar
import com.sun.net.httpserver.HttpServer
import com.sylanix.apps.tamil.leaders.dialog.ReadSettingsDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    private fun openTools(reader: BookReaderActivity): ReadSettingsDialog {
        reader.findViewById<View>(R.id.book_reader_menu_tools).performClick()
        idle()
        return ShadowDialog.getLatestDialog() as ReadSettingsDialog
    }

    private fun choose(dialog: ReadSettingsDialog, group: Int, index: Int) {
        (dialog.findViewById<RadioGroup>(group).getChildAt(index) as RadioButton).isChecked = true
        idle()
    }

    private fun background(reader: BookReaderActivity) = reader.findViewById<View>(R.id.book_reader_page_root_layout).background

    @Test
    fun fontSizeAndFaceReLayOutTheChapterFromItsFirstPage() {
        // The test starts at font size 0 and turns one page, so the later return to page 0 is
        // observable.
        val reader = openReader(Intent().putExtra("FontSize", 0))
        nextPage(reader)
        val smallPages = reader.chapter!!.pages.size
        val dialog = openTools(reader)
        assertEquals(0, dialog.findViewById<SeekBar>(R.id.settings_font_size).progress)

        // Setting progress in code still calls the seek bar's change listener. A bigger font needs
        // more pages, and reading restarts at page 0.
        dialog.findViewById<SeekBar>(R.id.settings_font_size).progress = 4
        idle()
        assertEquals(0, reader.pageId)
        assertTrue(reader.chapter!!.pages.size > smallPages)
        choose(dialog, R.id.settings_font_face, 1)
        assertNotEquals(Typeface.DEFAULT, reader.paint.typeface)

        // Analytics events are read from the log under the FirebaseAnalytics tag, and each change
        // is expected to log an event named after its new value.
        val events = ShadowLog.getLogsForTag("FirebaseAnalytics").joinToString { it.msg }
        assertTrue(events, events.contains("Font_size_4") && events.contains("Font_face_1"))
        reader.onBackPressed()
        assertEquals(listOf(4, 1), listOf("LastReadFontSize", "LastReadFontFace").map { prefs().getInt(it, -1) })
    }

    @Test
    fun themesRecolourThePageOrFetchTheirImage() {
        val reader = openReader()
        val dialog = openTools(reader)
        // Theme index 2 is a plain colour, applied as a ColorDrawable.
        choose(dialog, R.id.settings_theme, 2)
        assertEquals(Color.argb(255, 233, 216, 188), (background(reader) as ColorDrawable).color)

        // a zip served on this machine is fetched and unpacked into filesDir
        val zip = ByteArrayOutputStream()
        // Builds a zip with one entry: a 4 by 4 PNG carrying the theme image's file name.
        ZipOutputStream(zip).use {
            it.putNextEntry(ZipEntry("bg_green.png"))
            ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", it)
        }
        // Port 0 lets the system pick a free port, which is read back from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/bg_green.zip") { exchange ->
            exchange.sendResponseHeaders(200, zip.size().toLong())
            exchange.responseBody.use { it.write(zip.toByteArray()) }
        }
        server.start()
        try {
            val url = "http://127.0.0.1:${server.address.port}/bg_green.zip"
            // run() is called on the test thread, and the test then polls for the result alert
            // through the main looper.
            DownloadAssetsTask(reader, "bg_green.zip", "", 332800, null, null, url).run()
            waitFor { latestAlert().isShowing && shadowOf(latestAlert()).message == "bg_green.zip has been downloaded." }
        } finally {
            // The server is stopped even when the wait times out.
            server.stop(0)
        }
        // Only the unpacked contents are expected to remain, not the archive itself.
        assertFalse(File(reader.filesDir, "bg_green.zip").exists())
        choose(dialog, R.id.settings_theme, 5)
        // Theme 5 now finds its downloaded image, so the background is a bitmap.
        assertTrue(background(reader) is BitmapDrawable)

        // the lite grey image is not here and cannot be fetched: back to Day
        choose(openTools(reader), R.id.settings_theme, 4)
        waitFor { (background(reader) as? ColorDrawable)?.color == Color.WHITE }
        reader.onBackPressed()
        assertEquals(0, prefs().getInt("LastReadBackground", -1))
    }

    @Test
    fun brightnessAndRotate() {
        val reader = openReader()
        val brightness = openTools(reader).findViewById<SeekBar>(R.id.settings_brightness)
        // The check below expects a window brightness of 0.2, which is 51 / 255.
        brightness.progress = 51
        // The listener is called by hand because setting progress in code does not call
        // onStopTrackingTouch.
        val listener = shadowOf(brightness).onSeekBarChangeListener
        val appOps = shadowOf(reader.getSystemService(AppOpsManager::class.java))
        // With the write-settings operation denied, releasing the bar sends the user to the system
        // permission screen instead of changing brightness.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), reader.packageName, AppOpsManager.MODE_ERRORED)
        listener.onStopTrackingTouch(brightness)
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(reader).nextStartedActivity.action)
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), reader.packageName, AppOpsManager.MODE_ALLOWED)
        listener.onStopTrackingTouch(brightness)
        assertEquals(0.2f, reader.window.attributes.screenBrightness, 0.001f)

        val width = reader.screenWidth
        reader.findViewById<View>(R.id.book_reader_menu_rotate).performClick()
        idle()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, reader.requestedOrientation)
        // Rotating lays the chapter out for the wider screen and restarts at page 0.
        assertTrue(reader.screenWidth > width)
        assertEquals(0, reader.pageId)
        reader.findViewById<View>(R.id.book_reader_menu_rotate).performClick()
        idle()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, reader.requestedOrientation)
        reader.onBackPressed()
        // The default of true makes a missing key fail, so false here proves that portrait was
        // stored.
        assertFalse(prefs().getBoolean("LastReadOrientation", true))
    }
}
