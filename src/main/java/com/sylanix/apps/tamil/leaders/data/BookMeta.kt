/*
 * Describes a book and its sections as read from its meta file; a chapter's list position plus one
 * is its chapter id in the reader.
 */
package com.sylanix.apps.tamil.leaders.data

class BookMeta(
    val id: Int,
    val title: String,
    val published: String,
    val hasImages: Boolean,
    val sections: List<BookSection>
)

class BookSection(val id: Int, val title: String, val chapters: List<String>)
