/*
 * Asks the user to confirm, and on Yes restores the reader's saved chapter, page, font, background
 * and orientation settings to fixed defaults, then reports success and reopens the last read page;
 * No does nothing.
 */
package com.sylanix.apps.tamil.leaders

import android.content.Context

internal class ResetSettingsRunnable(private val activity: BookReaderActivity) : Runnable {

    override fun run() {
        askUser(activity, "Reset Page Settings",
            "Do you want to reset the settings to default?",
            Pair("Yes") {
                // apply() updates the in-memory preferences at once and writes them to disk in the
                // background.
                activity.getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE).edit().run {
                    putInt("LastReadChapterId", 1)
                    putInt("LastReadPageId", 0)
                    putInt("LastReadFontSize", 2)
                    putInt("LastReadFontFace", 0)
                    putInt("LastReadBackground", 1)
                    putBoolean("LastReadOrientation", false)

                    apply()
                }
                // The last read page is reopened only from the success message's callback.
                activity.runOnUiThread {
                    showMessage(activity, "Success", "Settings have been successfully reset to default.") {
                        // reopen the last read page
                        activity.openLastReadPage()
                    }
                }
            },
            Pair("No") {
            }
        )
    }

}
