/*
 * Two serializable categories, income and expense, for classifying a StudioArticle.
 */
package ru.rennono.inucar.feature.studiowork

import kotlinx.serialization.Serializable

@Serializable
enum class StudioArticleKind {
    /**
     * With no SerialName annotations, these lowercase names are the serialized values, so renaming
     * one breaks matching against previously encoded data.
     */
    income,
    expense,
}
