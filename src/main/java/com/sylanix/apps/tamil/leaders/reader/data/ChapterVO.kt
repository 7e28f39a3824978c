/*
 * Holds a chapter as RenderingEngine lays it out: pages of commands, each page keeping the
 * elements drawn from it.
 */
package com.sylanix.apps.tamil.leaders.reader.data

import android.graphics.Bitmap
import com.sylanix.apps.tamil.leaders.CommandType

/** A chapter laid out into pages. */
class ChapterVO(val pages: List<PageVO>)

/** The commands shown on one page; graphicElements caches what was drawn of them. */
class PageVO(val commands: List<CommandVO>) {
    /**
     * Filled by RenderingEngine.drawPage on a page's first draw and reused after that, so it stays
     * empty until the page is shown.
     */
    val graphicElements: MutableList<GraphicElement> = mutableListOf()
}

/** One line of the book: its type, and its text or image path. */
class CommandVO(val type: CommandType, val script: String)

/** A text line at its baseline, or an image (with its scale as size) at its top. */
class GraphicElement(
    val text: String,
    val x: Float,
    val y: Float,
    val size: Float,
    val color: Int,
    val bitmap: Bitmap? = null
)
