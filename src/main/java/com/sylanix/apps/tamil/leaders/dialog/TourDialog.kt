/*
 * Shows the gesture tour and tells the caller when the tour goes away.
 */
package com.sylanix.apps.tamil.leaders.dialog

import android.app.Activity
import android.app.Dialog
import android.widget.Button
import com.sylanix.apps.tamil.leaders.R

/**
 * The gesture tour shown on the first run.
 */
class TourDialog(activity: Activity) : Dialog(activity) {

    init {
        setContentView(R.layout.dialog_tour)
        findViewById<Button>(R.id.tour_close).setOnClickListener { dismiss() }
    }

    /** onClose runs once the tour is closed, by its button or by back. */
    fun setDialog(onClose: () -> Unit) {
        // A cancel also dismisses, so this covers both the close button and back. A later call
        // replaces this listener.
        setOnDismissListener { onClose() }
    }
}
