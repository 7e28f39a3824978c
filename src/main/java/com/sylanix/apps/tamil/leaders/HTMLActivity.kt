package com.sylanix.apps.tamil.leaders

import android.os.Bundle
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.analytics.FirebaseAnalytics

class HTMLActivity : AppCompatActivity() {

    private val app : ReaderApplication by lazy { this.application as ReaderApplication }
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_html)
        if (!app.adsRemoved) showBanner(this, findViewById(R.id.html_adBanner))
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        // Without the "notif_url" extra, a dialog is shown and the screen closes once OK is
        // tapped.
        val notif_url = intent.getStringExtra("notif_url")
        if (notif_url != null) {
            findViewById<WebView>(R.id.web_view_html).loadUrl(notif_url)
            // The event name is "html_" followed by the full URL.
            sendFirebaseEvent(firebaseAnalytics, "html_$notif_url")
        } else {
            informUser(
                this,
                "மன்னிக்கவும்",
                "தங்கள் தேடிய தகவல் எங்களிடம் தற்போது இல்லை",
                Pair("OK") {
                    // finish is posted to the UI thread, whichever thread runs the callback.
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
