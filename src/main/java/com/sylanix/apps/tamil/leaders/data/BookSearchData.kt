/*
 * Holds one search hit: its line and where in the book it stands.
 */
package com.sylanix.apps.tamil.leaders.data

class BookSearchData(
    val sectionTitle: String,
    val chapterTitle: String,
    val lineContent: String,
    val sectionIndex: Int,
    val chapterIndex: Int
)
