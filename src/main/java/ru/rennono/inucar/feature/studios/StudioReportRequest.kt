/*
 * Holds two strings, reason and text, as a kotlinx-serializable data class.
 */
package ru.rennono.inucar.feature.studios

import kotlinx.serialization.Serializable

@Serializable
data class StudioReportRequest(val reason: String, val text: String)
