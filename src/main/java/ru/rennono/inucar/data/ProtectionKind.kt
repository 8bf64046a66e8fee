/*
 * Serializable enum of four protection kinds; kotlinx serializes each constant by its exact
 * lowercase name.
 */
package ru.rennono.inucar.data

import kotlinx.serialization.Serializable

@Serializable
enum class ProtectionKind { paintFilm, colorFilm, ceramic, tint }
