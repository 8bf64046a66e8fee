/*
 * Serializable paint entry with required source fields; displayHex, market and scope may be
 * omitted and then default to null.
 */
package ru.rennono.inucar.feature.handbook

import kotlinx.serialization.Serializable

@Serializable
data class PaintRecord(
    val id: String,
    val manufacturer: String,
    val code: String,
    val name: String,
    val finish: PaintFinish,
    val displayHex: String? = null,
    val market: String? = null,
    val scope: String? = null,
    val sourceName: String,
    val sourceURL: String,
    val sourceNote: String,
) {
    /**
     * True only when all six listed text fields are non-blank, displayHex is null or matches
     * paintHexColor, and sourceURL passes isHttpsLink; market and scope are not checked.
     */
    val isValid: Boolean
        get() = listOf(id, manufacturer, code, name, sourceName, sourceNote)
            .none { it.isBlank() } &&
            (displayHex == null || paintHexColor.matches(displayHex)) &&
            isHttpsLink(sourceURL)
}
