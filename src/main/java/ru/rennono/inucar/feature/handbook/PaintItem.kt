/*
 * Serializable paint entry; displayHex is optional and decodes as null when absent.
 */
package ru.rennono.inucar.feature.handbook

import kotlinx.serialization.Serializable

@Serializable
public data class PaintItem(
    val code: String,
    val name: String,
    val finish: PaintFinish,
    val displayHex: String? = null,
)
