/*
 * Builds the reading-tools dialog from its layout and connects its controls to callbacks supplied
 * by the caller. setDialog fills in the choices and checks the current ones. setHandlers then
 * attaches the listeners. setBrightness does both for the brightness slider. Every choice is
 * reported as an index.
 */
package com.sylanix.apps.tamil.leaders.dialog

import android.app.Activity
import android.app.Dialog
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SeekBar
import com.sylanix.apps.tamil.leaders.PageLayout
import com.sylanix.apps.tamil.leaders.R

/**
 * The reading tools: font size (0-4), font face (0 is the system font), page theme (0-6) and
 * brightness (0-255).
 */
class ReadSettingsDialog(activity: Activity) : Dialog(activity) {

    init {
        setContentView(R.layout.dialog_read_settings)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /** Shows the current choices; call it before setHandlers. */
    fun setDialog(fontSize: Int, fontFace: Int, background: Int) {
        findViewById<SeekBar>(R.id.settings_font_size).progress = fontSize
        // A label is the font path without its folder and extension, so fonts/Serif.ttf shows as
        // Serif. System takes index 0, so font i of the array sits at index i+1.
        val fonts = context.resources.getStringArray(R.array.font_names).map { it.substringAfterLast('/').substringBefore('.') }
        fillChoices(R.id.settings_font_face, listOf("System") + fonts, fontFace)
        // Theme labels are the PageLayout names in declared order, so a theme's index is its
        // ordinal.
        fillChoices(R.id.settings_theme, PageLayout.values().map { it.name }, background)
    }

    private fun fillChoices(groupId: Int, labels: List<String>, checked: Int) {
        val group = findViewById<RadioGroup>(groupId)
        // An index with no button leaves nothing checked, because getChildAt returns null there.
        labels.forEach { label -> group.addView(RadioButton(context).apply { text = label }) }
        (group.getChildAt(checked) as RadioButton?)?.isChecked = true
    }

    /** Each handler gets the index of the new choice. */
    fun setHandlers(onFontSize: (Int) -> Unit, onFontFace: (Int) -> Unit, onPageTheme: (Int) -> Unit) {
        // Setting progress and checks before the listeners exist keeps the starting state from
        // running the handlers. The font-size slider needs nothing on release.
        findViewById<SeekBar>(R.id.settings_font_size).setOnSeekBarChangeListener(SeekBarListener(onFontSize) {})
        // The checked button's position in its group is the index, which matches the order the
        // labels were added in.
        listOf(R.id.settings_font_face to onFontFace, R.id.settings_theme to onPageTheme).forEach { (groupId, handler) ->
            findViewById<RadioGroup>(groupId).setOnCheckedChangeListener { group, checkedId ->
                handler(group.indexOfChild(group.findViewById(checkedId)))
            }
        }
    }

    /** onProgress follows the slider, onStop runs when it is let go. */
    fun setBrightness(progress: Int, onProgress: (Int) -> Unit, onStop: () -> Unit) {
        val seekBar = findViewById<SeekBar>(R.id.settings_brightness)
        seekBar.progress = progress
        seekBar.setOnSeekBarChangeListener(SeekBarListener(onProgress, onStop))
    }

    private class SeekBarListener(val onProgress: (Int) -> Unit, val onStop: () -> Unit) : SeekBar.OnSeekBarChangeListener {
        /**
         * fromUser is ignored, so programmatic changes reach onProgress too.
         */
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) = onProgress(progress)
        override fun onStartTrackingTouch(seekBar: SeekBar) {}
        override fun onStopTrackingTouch(seekBar: SeekBar) = onStop()
    }
}
