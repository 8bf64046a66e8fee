/*
 * Lists the two serializable reasons a share can fail.
 */
package ru.rennono.inucar.feature.tryon

import kotlinx.serialization.Serializable

@Serializable
enum class TryOnShareFailure { Unavailable, Failed }
