// Stand-in for the Google Mobile Ads classes the app calls; no ad network is reachable here,
// so no ad is ever loaded or shown.
package com.google.android.gms.ads

import android.content.Context
import android.widget.FrameLayout

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

open class AdError(val code: Int, val message: String, val domain: String)

class LoadAdError(code: Int, message: String, domain: String) : AdError(code, message, domain)

abstract class FullScreenContentCallback {
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}
    open fun onAdShowedFullScreenContent() {}
}

/** The banner view: it stays empty, as no banner can be fetched. */
class AdView(context: Context) : FrameLayout(context) {
    var adUnitId: String = ""

    /**
     * Does nothing here, whereas the library's AdView requests and displays a banner.
     */
    fun loadAd(request: AdRequest) {}
}
