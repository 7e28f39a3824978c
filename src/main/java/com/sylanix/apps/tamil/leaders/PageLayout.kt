package com.sylanix.apps.tamil.leaders

/**
 * The colour layouts of a reader page, each with its stored int value.
 */

enum class PageLayout(val value: Int) {
    Day(0),
    Night(1),
    Sepia(2),
    DarkGrey(3),
    LiteGrey(4),
    Green(5),
    ClassicPaper(6);
    companion object {
        /**
         * values() returns a new array on each call, so it is cached once. of returns null for
         * unknown ints such as 7.
         */
        private val values = values()
        fun of(value: Int): PageLayout? {
            return values.find { it.value == value }
        }
    }
}
