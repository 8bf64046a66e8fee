/*
 * Serializable enum of two check purposes, encoded by their lowercase constant names.
 */
package ru.rennono.inucar.feature.dossier

import kotlinx.serialization.Serializable

@Serializable
enum class CheckPurpose { databases, purchase }
