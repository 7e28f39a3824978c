/*
 * Shared helpers for the app: logging under one tag, ad unit ids and banner setup, an off-thread
 * image fetch, and the alert dialogs used for questions and messages. The dialog helpers build on
 * each other: showMessage is informUser with a single OK button. Every button callback runs on the
 * UI thread when its button is tapped.
 */
package com.sylanix.apps.tamil.leaders

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.firebase.analytics.FirebaseAnalytics
import java.net.URL

fun log(message: String) {
    // Every message goes under this one tag, and the tests count ad requests by reading it.
    Log.d("WHILOGS", message)
}

fun getAdIdInterstitial(): String = "ca-app-pub-3940256099942544/1033173712"

fun sendFirebaseEvent(firebaseAnalytics: FirebaseAnalytics, event: String) {
    firebaseAnalytics.logEvent(event, Bundle())
}

/**
 * Adds a banner ad to the container and shows the container.
 */
fun showBanner(activity: Activity, container: LinearLayout) {
    val adView = AdView(activity)
    adView.adUnitId = "ca-app-pub-3940256099942544/6300978111"
    container.addView(adView)
    container.visibility = View.VISIBLE
    adView.loadAd(AdRequest.Builder().build())
}

/**
 * Fetches the image off the UI thread and shows it; on any failure the view keeps its placeholder.
 */
fun showImage(context: Context, url: String, imageView: ImageView) {
    Thread {
        try {
            val bitmap = URL(url).openStream().use { BitmapFactory.decodeStream(it) }
            // decodeStream gives null for data it cannot decode, and the view is then left
            // unchanged. The bitmap is set through the main looper because views may only be
            // changed on the UI thread.
            if (bitmap != null) Handler(context.mainLooper).post { imageView.setImageBitmap(bitmap) }
        } catch (e: Exception) {
            log("Image not loaded: $url ($e)")
        }
    }.start()
}

fun askUser(
    context: Context, title: String, message: String,
    positive: Pair<String, () -> Unit>, negative: Pair<String, () -> Unit>
) {
    // The dialog stays cancelable, so back or an outside tap closes it without running either
    // callback.
    AlertDialog.Builder(context).setTitle(title).setMessage(message)
        .setPositiveButton(positive.first) { _, _ -> positive.second() }
        .setNegativeButton(negative.first) { _, _ -> negative.second() }
        .show()
}

fun informUser(context: Context, title: String, message: String, button: Pair<String, () -> Unit>) {
    // Back does not close this dialog, so the user has to press the button, which runs its
    // callback.
    AlertDialog.Builder(context).setTitle(title).setMessage(message).setCancelable(false)
        .setPositiveButton(button.first) { _, _ -> button.second() }
        .show()
}

fun showMessage(context: Context, title: String, message: String, callback: () -> Unit) {
    informUser(context, title, message, Pair("OK", callback))
}

/**
 * Nothing more is to be done once the bookmark message is closed.
 */
internal object BookmarkPageCallback : () -> Unit {
    override fun invoke() {}
}
