/*
 * Groups three label strings into one value with equality and copy.
 */
package ru.rennono.inucar.feature.papers.export

data class ScrubLabels(
    val hidden: String,
    val url: String,
    val document: String,
)
