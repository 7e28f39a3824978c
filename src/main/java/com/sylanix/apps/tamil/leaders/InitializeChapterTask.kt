/*
 * Turns one chapter of a section file into laid-out pages and hands them to the reader activity,
 * whose fields supply the book, section, chapter, font and screen sizes. pageLoaded is false while
 * parsing and layout run, and it turns true just before the result is shown. Which of the three
 * endings runs depends on the activity's firstPageLoaded and adTimerOver flags.
 */
package com.sylanix.apps.tamil.leaders

import com.sylanix.apps.tamil.leaders.reader.data.ChapterVO
import com.sylanix.apps.tamil.leaders.reader.data.CommandVO
import java.io.File

/**
 * Reads the current chapter from its section file, lays it out into pages of the screen's height
 * and then shows it: the first time once the ad request has finished, later after an ad when the
 * ad timer has run out.
 */
internal class InitializeChapterTask(private val activity: BookReaderActivity) : Runnable {

    override fun run() {
        activity.showLoadingView()
        activity.pageLoaded = false

        // "~~chapter~~N" starts chapter N; "~~<ordinal>~~text" is a command of that CommandType;
        // any other non-empty line is a paragraph.
        val commands = mutableListOf<CommandVO>()
        var chapterId = 0
        activity.app.openBookFile(activity.bookId, "section${activity.sectionId}.bml").bufferedReader().forEachLine { line ->
            if (line.startsWith("~~chapter~~")) {
                // "~~chapter~~3" splits into "", "chapter" and "3", so index 2 holds the number.
                // Lines before the first marker count as chapter 0.
                chapterId = line.split("~~")[2].trim().toInt()
            } else if (chapterId == activity.chapterId && line.isNotBlank()) {
                if (line.startsWith("~~")) {
                    val parts = line.split("~~", limit = 3)
                    // The ordinal indexes CommandType.values(), so a number outside the enum, or
                    // text that is not a number, throws out of run, since nothing here catches it.
                    val type = CommandType.values()[parts[1].toInt()]
                    val script = if (type == CommandType.Image || type == CommandType.ImageCR)
                        File(activity.filesDir, "${activity.bookId}/${parts[2]}").path else parts[2].trim()
                    commands.add(CommandVO(type, script))
                } else {
                    commands.add(CommandVO(CommandType.Paragraph, line.trim()))
                }
            }
        }

        // the page number is drawn below the text
        activity.chapter = ChapterVO(activity.engine.layoutPages(commands, activity.screenHeight - activity.physicalFontSize * 3))
        activity.pageLoaded = true

        if (!activity.firstPageLoaded) {
            activity.handleFirstTimeLoading()
        } else if (activity.adTimerOver) {
            activity.showAd()
        } else {
            activity.displayPageContent()
        }
    }
}
