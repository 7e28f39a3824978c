/*
 * Click listeners and runnables for the reader's menu. Each task starts another activity through
 * an intent. The listeners either run a single task directly or offer several tasks in a list
 * dialog. The search listener hands the typed keyword and the book id to the search screen as
 * extras.
 */
package com.sylanix.apps.tamil.leaders

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText

/** Shows this app's page in the store. */
internal class ShowRatingsTask(private val activity: Activity) : Runnable {
    override fun run() {
        // The store's details page is addressed by this app's package name.
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=${activity.packageName}")))
    }
}

/** Composes a mail to the support address. */
internal class ComposeMailTask(private val activity: Activity) : Runnable {
    override fun run() {
        // ACTION_SENDTO with a mailto URI is answered only by mail apps, and the app name becomes
        // the subject.
        activity.startActivity(
            Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@example.com"))
                .putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name))
        )
    }
}

/** Shows the publisher's page in the store. */
internal class LaunchMoreAppsTask(private val activity: Activity) : Runnable {
    override fun run() {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Sylanix")))
    }
}

/** Help: offers rating the app, mailing support and more apps. */
internal class HelpMenuClickListener(
    private val activity: Activity,
    private val showRatings: Runnable,
    private val composeMail: Runnable,
    private val launchMoreApps: Runnable
) : View.OnClickListener {
    override fun onClick(v: View) {
        // The dialog passes the tapped row's index, so this array must stay in the same order as
        // the labels.
        val tasks = arrayOf(showRatings, composeMail, launchMoreApps)
        AlertDialog.Builder(activity).setTitle("Help")
            .setItems(arrayOf("Rate this app", "Mail us", "More apps")) { _, which -> tasks[which].run() }
            .show()
    }
}

/** Runs a menu task when its icon is tapped. */
internal class RunTaskOnClickListener(private val task: Runnable) : View.OnClickListener {
    override fun onClick(v: View) {
        task.run()
    }
}

/** Asks for a keyword and opens the search results for it in this book. */
internal class SearchMenuClickListener(private val activity: BookReaderActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        activity.hideMenu(0)
        val input = EditText(activity)
        AlertDialog.Builder(activity).setTitle("Search").setView(input)
            .setPositiveButton("Search") { _, _ ->
                val keyword = input.text.toString().trim()
                // The keyword is trimmed but not checked, so an empty one still opens the search
                // screen. Cancel has a null listener, which just closes the dialog.
                activity.startActivity(
                    Intent(activity, BookSearchActivity::class.java)
                        .putExtra("BOOK_ID", activity.bookId)
                        .putExtra("KEYWORD", keyword)
                )
            }
            .setNegativeButton("Cancel", null)
            .show()
    }
}
