/*
 * Serializable rubric record; the symbol field has a default, so decoded input may omit it.
 */
package ru.rennono.inucar.feature.handbook

import kotlinx.serialization.Serializable

@Serializable
data class ArticleRubric(
    val id: String,
    val title: String,
    val cover: String,
    val symbol: String = "",
)
