/*
 * Shows a web page whose address comes in the "notif_url" intent extra, with an ad banner unless
 * ads were removed, and logs an analytics event named "html_" plus that address. Without the
 * extra, it shows a Tamil message whose OK button closes the activity.
 */
package com.sylanix.apps.tamil.leaders

import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.analytics.FirebaseAnalytics

class HTMLActivity : AppCompatActivity() {

    /**
     * Lazy, so the application cast happens on first use in onCreate.
     */
    private val app : ReaderApplication by lazy { this.application as ReaderApplication }
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_html)
        if (!app.adsRemoved) showBanner(this, findViewById(R.id.html_adBanner))
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        val notifUrl = intent.getStringExtra("notif_url")
        if (notifUrl != null) {
            findViewById<WebView>(R.id.web_view_html).loadUrl(notifUrl)
            sendFirebaseEvent(firebaseAnalytics, "html_$notifUrl")
        } else {
            informUser(
                this,
                "மன்னிக்கவும்",
                "தங்கள் தேடிய தகவல் எங்களிடம் தற்போது இல்லை",
                Pair("OK") {
                    // finish runs on the UI thread, whichever thread the dialog callback comes
                    // from.
                    runOnUiThread {
                        finish()
                    }
                }
            )
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }
}
