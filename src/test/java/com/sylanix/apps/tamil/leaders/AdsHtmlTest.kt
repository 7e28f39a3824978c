/*
 * Robolectric tests of when the reader asks for ads, what turning ads off removes, and how the
 * HTML screen behaves with and without its URL. Ad requests are counted from log lines under the
 * app's log tag. Time is moved forward by idling the main looper.
 */
package com.sylanix.apps.tamil.leaders

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.LinearLayout
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AdsHtmlTest {

    /**
     * Each logged message starting with this text counts as one ad request.
     */
    private fun adRequests() = ShadowLog.getLogsForTag("WHILOGS").count { it.msg.startsWith("No ad network") }

    @Test
    fun anAdIsAskedForAgainOnceTheTimerHasRun() {
        val reader = openReader()
        assertEquals(1, adRequests())
        assertTrue(reader.firstPageLoaded)
        assertFalse(reader.adTimerOver)

        // Idling the main looper for five minutes runs the delayed ad timer, which asks for a
        // second ad.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
        assertEquals(2, adRequests())
        assertTrue(reader.adTimerOver)
        // the next chapter's ad has loaded but cannot be shown
        val ad = object : InterstitialAd() {
            override fun show(activity: Activity) =
                fullScreenContentCallback!!.onAdFailedToShowFullScreenContent(AdError(0, "cannot show", "test"))
        }
        // Reflection swaps the private ad field for an ad whose show fails at once. Paging past
        // the last page then moves to the next chapter.
        BookReaderActivity::class.java.getDeclaredField("interstitialAdMob").apply { isAccessible = true }.set(reader, ad)
        repeat(reader.chapter!!.pages.size) { nextPage(reader) }
        assertEquals(2, reader.chapterId)
        assertFalse(reader.adTimerOver)
        // After the failed show, the timer is reset and the page view is visible, so reading goes
        // on.
        assertEquals(View.VISIBLE, reader.findViewById<View>(R.id.book_reader_page_animator).visibility)
    }

    @Test
    fun withAdsRemovedNoAdIsAskedForNorBannerShown() {
        // commit writes synchronously, so the reader opened next sees these values. The bookmark
        // string is one record of eleven fields.
        prefs().edit().putBoolean("AdsRemoved", true)
            .putString("PrefBookmarks", "1016~1~S~1~C~0~1~2~0~false~text").commit()
        val reader = openReader()
        assertTrue(reader.firstPageLoaded)
        assertEquals(0, adRequests())
        val bookmarks = Robolectric.buildActivity(BookmarkActivity::class.java).setup().get()
        assertEquals(0, bookmarks.findViewById<LinearLayout>(R.id.store_bookmark_ad_banner).childCount)
    }

    @Test
    fun htmlScreenShowsItsPageOrSaysSorry() {
        val url = "https://example.com/news.html"
        val page = Robolectric.buildActivity(HTMLActivity::class.java, Intent().putExtra("notif_url", url)).setup().get()
        assertEquals(url, shadowOf(page.findViewById<WebView>(R.id.web_view_html)).lastLoadedUrl)
        // The screen must log an analytics event that carries the URL.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").any { it.msg.contains("html_$url") })
        assertEquals(1, page.findViewById<LinearLayout>(R.id.html_adBanner).childCount)

        val sorry = Robolectric.buildActivity(HTMLActivity::class.java).setup().get()
        // Without the extra, an alert with this title appears, and pressing its button finishes
        // the screen.
        assertEquals("மன்னிக்கவும்", shadowOf(latestAlert()).title)
        clickAlert(DialogInterface.BUTTON_POSITIVE)
        assertTrue(sorry.isFinishing)
    }
}
