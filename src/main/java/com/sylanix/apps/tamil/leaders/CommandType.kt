/*
 * Lists ten command kinds, from chapter titles and headers to images and new lines.
 */
package com.sylanix.apps.tamil.leaders

enum class CommandType {
    ChapterTitle,
    ChapterPageHeading,
    ChapterDesc,
    Paragraph,
    Header1,
    Header2,
    Header3,
    Image,
    ImageCR,
    NewLine
}
