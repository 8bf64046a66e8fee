/*
 * Holds the five text fields drawn onto each exported story card.
 */
package ru.rennono.inucar.feature.papers.export

data class StoryCardText(
    val title: String,
    val date: String,
    val vehicle: String,
    val facts: String,
    val copy: String,
)
