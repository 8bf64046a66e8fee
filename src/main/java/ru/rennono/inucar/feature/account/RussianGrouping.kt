package ru.rennono.inucar.feature.account

/** Separator character placed between digit groups of a number. */
enum class RussianGrouping(val separator: Char) {
    /**
     * A thin space may allow a line break; NoBreak keeps digit groups together.
     */
    Thin('\u2009'),
    NoBreak('\u00A0'),
}
