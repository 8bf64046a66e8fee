/*
 * Serializable question record holding a prompt, answer options, the correct answer and its
 * explanation.
 */
package ru.rennono.inucar.feature.garage

import kotlinx.serialization.Serializable

@Serializable
data class LiveQuestion(
    val id: String,
    val category: String,
    val title: String,
    val prompt: String,
    val options: List<LiveChoice>,
    val correct: String,
    val explanation: String,
)
