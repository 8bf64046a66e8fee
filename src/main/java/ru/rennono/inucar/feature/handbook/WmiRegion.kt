/*
 * Serializable record holding two string fields and a country name.
 */
package ru.rennono.inucar.feature.handbook

import kotlinx.serialization.Serializable

@Serializable
data class WmiRegion(
    val first: String,
    val second: String,
    val country: String,
)
