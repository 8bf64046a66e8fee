/*
 * Poll data: a question, options as pairs of strings, and disclosure text.
 */
package ru.rennono.inucar.feature.papers.journal

data class JournalPoll(
    val id: String,
    val question: String,
    val options: List<Pair<String, String>>,
    val disclosure: String,
)
