/*
 * Shows one page and leaves all painting to the rendering engine. Nothing is drawn until both the
 * engine and the page are set. Only setPage asks for a redraw, so the page count and index should
 * be set before it.
 */
package com.sylanix.apps.tamil.leaders.view

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View
import com.sylanix.apps.tamil.leaders.reader.data.PageVO
import com.sylanix.apps.tamil.leaders.reader.utils.RenderingEngine

/**
 * One page of the reader, drawn through the rendering engine with its page number.
 */
class PaperView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private var engine: RenderingEngine? = null
    private var page: PageVO? = null
    private var totalPages: Int = 0
    private var pageIndex: Int = 0

    fun setEngine(engine: RenderingEngine) {
        this.engine = engine
    }

    fun setTotalPages(totalPages: Int) {
        this.totalPages = totalPages
    }

    fun setPageIndex(pageIndex: Int) {
        this.pageIndex = pageIndex
    }

    fun setPage(page: PageVO) {
        this.page = page
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val engine = engine ?: return
        val page = page ?: return
        engine.drawPage(canvas, page)
        // The number reads as index / total, with the index shown as given, for example 3 / 12.
        engine.drawPageNumber(canvas, "$pageIndex / $totalPages", width.toFloat(), height.toFloat())
    }
}
