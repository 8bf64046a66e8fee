/*
 * Serializable tone choices. With no SerialName, each is written under its constant name.
 */
package ru.rennono.inucar.feature.tryon.interior

import kotlinx.serialization.Serializable

@Serializable
enum class InteriorTone { Black, Graphite, Cognac, Cream, Burgundy, Navy, LightGray, Custom }
