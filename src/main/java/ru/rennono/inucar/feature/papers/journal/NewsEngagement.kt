/*
 * Carries optional view, reaction and comment counts with their source and observation time.
 */
package ru.rennono.inucar.feature.papers.journal

data class NewsEngagement(
    val views: Long?,
    val reactions: Long?,
    val comments: Long?,
    val source: String,
    val observedAt: String
)
