/*
 * Operation kinds; with no @SerialName, the serialized values are the lowercase constant names.
 */
package ru.rennono.inucar.feature.studiowork

import kotlinx.serialization.Serializable

@Serializable
enum class StudioOperationKind { income, expense, transfer }
