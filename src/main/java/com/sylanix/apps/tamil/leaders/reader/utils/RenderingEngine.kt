/*
 * Turns a chapter's commands into pages and paints them, in two passes that must agree on sizes.
 * layoutPages breaks commands into pages using per-line heights taken from the font size or the
 * image bounds. It joins each page's share of a command back into one string. drawPage wraps that
 * string again with the same paint and width, places each line, and caches the result on the page.
 * The paint is shared, and wraps and draws change its text size and colour, so each use sets them
 * again first.
 */
package com.sylanix.apps.tamil.leaders.reader.utils

import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import com.sylanix.apps.tamil.leaders.CommandType
import com.sylanix.apps.tamil.leaders.reader.data.CommandVO
import com.sylanix.apps.tamil.leaders.reader.data.GraphicElement
import com.sylanix.apps.tamil.leaders.reader.data.PageVO

/**
 * Lays a chapter's commands out into pages and draws them: words are wrapped to the text width
 * with the paint, each command type at its own font size.
 */
class RenderingEngine(
    private val paint: Paint,
    private val lineSpacing: Float,
    private val titleFontSize: Float,
    private val headerFontSize: Float,
    private val physicalFontSize: Float,
    private val pageHeadingFontSize: Float,
    private val textWidth: Float,
    private var fontColor: Int,
    private var secondaryColor: Int,
    private val leftMargin: Float,
    private val topMargin: Float,
    private val hasImages: Boolean
) {

    /**
     * Pages whose graphic elements are already built keep their old colours, because only an empty
     * cache is rebuilt with these.
     */
    fun setFontColor(fontColor: Int, secondaryColor: Int) {
        this.fontColor = fontColor
        this.secondaryColor = secondaryColor
    }

    /**
     * Every type except the title, the headers and the page heading uses the body size.
     */
    private fun fontSize(type: CommandType): Float = when (type) {
        CommandType.ChapterTitle -> titleFontSize
        CommandType.Header1, CommandType.Header2 -> headerFontSize
        CommandType.ChapterPageHeading -> pageHeadingFontSize
        else -> physicalFontSize
    }

    private fun color(type: CommandType): Int =
        if (type == CommandType.ChapterPageHeading || type == CommandType.ChapterDesc) secondaryColor else fontColor

    private fun isImage(type: CommandType) = type == CommandType.Image || type == CommandType.ImageCR

    /** An image is shrunk to the text width where it is wider. */
    private fun imageScale(width: Int): Float = Math.min(1f, textWidth / width)

    private fun lineHeight(command: CommandVO): Float {
        if (!isImage(command.type)) return fontSize(command.type) + lineSpacing
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(command.script, options)
        // Only the bounds are decoded. A 1600x900 image with an 800 text width scales by 0.5,
        // giving 450 plus spacing. An unreadable file takes no height.
        return if (options.outWidth > 0) options.outHeight * imageScale(options.outWidth) + lineSpacing else 0f
    }

    /** Greedy word wrap: each line holds as many words as fit the text width. */
    private fun wrap(command: CommandVO): List<String> {
        if (isImage(command.type)) return listOf(command.script)
        paint.textSize = fontSize(command.type)
        val lines = mutableListOf<String>()
        var line = ""
        for (word in command.script.split(' ').filter { it.isNotEmpty() }) {
            val candidate = if (line.isEmpty()) word else "$line $word"
            // A line's first word is always taken, so a word wider than the text width sits alone
            // on a line that overflows. An empty text gives one empty line.
            if (line.isNotEmpty() && paint.measureText(candidate) > textWidth) {
                lines.add(line)
                line = word
            } else {
                line = candidate
            }
        }
        lines.add(line)
        return lines
    }

    /**
     * Breaks the commands into pages of the given height. A command that does not fit is split
     * at a line end, its rest starting the next page; images are left out unless the book has them.
     */
    fun layoutPages(commands: List<CommandVO>, pageHeight: Float): List<PageVO> {
        val pages = mutableListOf<PageVO>()
        var pageCommands = mutableListOf<CommandVO>()
        var y = topMargin
        for (command in commands) {
            if (isImage(command.type) && !hasImages) continue
            val height = lineHeight(command)
            var lines = mutableListOf<String>()
            for (line in wrap(command)) {
                // A line moves to a new page when it would pass pageHeight, except on an empty
                // page, which always takes at least one line. With topMargin 20, height 50 and
                // pageHeight 200, lines sit at 20, 70 and 120. The fourth would end at 220, so the
                // first three go out as a part command and the rest start the next page at 20.
                if (y + height > pageHeight && (pageCommands.isNotEmpty() || lines.isNotEmpty())) {
                    if (lines.isNotEmpty()) pageCommands.add(CommandVO(command.type, lines.joinToString(" ")))
                    pages.add(PageVO(pageCommands))
                    pageCommands = mutableListOf()
                    lines = mutableListOf()
                    y = topMargin
                }
                lines.add(line)
                y += height
            }
            pageCommands.add(CommandVO(command.type, lines.joinToString(" ")))
            // This extra gap between commands is matched by the same step in drawPage.
            y += lineSpacing
        }
        // An empty chapter still yields one empty page.
        if (pageCommands.isNotEmpty() || pages.isEmpty()) pages.add(PageVO(pageCommands))
        return pages
    }

    /** Draws the page, building its graphic elements with the current colours when it has none. */
    fun drawPage(canvas: Canvas, page: PageVO) {
        // Elements are built once per page, and later draws only repaint the cache.
        if (page.graphicElements.isEmpty()) {
            var y = topMargin
            for (command in page.commands) {
                val size = fontSize(command.type)
                for (line in wrap(command)) {
                    if (isImage(command.type)) {
                        // An unreadable image is skipped and takes no space.
                        val bitmap = BitmapFactory.decodeFile(line) ?: continue
                        val scale = imageScale(bitmap.width)
                        // ImageCR is centred, Image starts at the margin
                        val x = if (command.type == CommandType.ImageCR) leftMargin + (textWidth - bitmap.width * scale) / 2 else leftMargin
                        page.graphicElements.add(GraphicElement(line, x, y, scale, fontColor, bitmap))
                        y += bitmap.height * scale + lineSpacing
                        continue
                    }
                    paint.textSize = size
                    // Only chapter titles are centred: a 300-wide line in an 800 text width starts
                    // 250 past the margin.
                    val x = if (command.type == CommandType.ChapterTitle) leftMargin + (textWidth - paint.measureText(line)) / 2 else leftMargin
                    // Text is stored at its baseline, one font size below the top of its line.
                    page.graphicElements.add(GraphicElement(line, x, y + size, size, color(command.type)))
                    y += size + lineSpacing
                }
                y += lineSpacing
            }
        }
        for (element in page.graphicElements) {
            val bitmap = element.bitmap
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, null, RectF(element.x, element.y, element.x + bitmap.width * element.size, element.y + bitmap.height * element.size), paint)
            } else {
                paint.textSize = element.size
                paint.color = element.color
                canvas.drawText(element.text, element.x, element.y, paint)
            }
        }
    }

    /** Draws the page number centred at the foot of the page. */
    fun drawPageNumber(canvas: Canvas, text: String, width: Float, height: Float) {
        paint.textSize = pageHeadingFontSize
        paint.color = secondaryColor
        // The baseline sits one heading size above the bottom edge, and x centres the measured
        // width.
        canvas.drawText(text, (width - paint.measureText(text)) / 2, height - pageHeadingFontSize, paint)
    }
}
