/*
 * Serializable article record; its rubric string is matched against catalog rubric ids.
 */
package ru.rennono.inucar.feature.handbook

import kotlinx.serialization.Serializable

@Serializable
data class Article(
    val id: String,
    val title: String,
    val rubric: String,
    val minutes: Int,
    val url: String,
)
