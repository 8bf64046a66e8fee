/*
 * Serializable holder for one recall campaign; every field is nullable and defaults to null.
 */
package ru.rennono.inucar.feature.dossier

import kotlinx.serialization.Serializable

@Serializable
data class ClassicRecallCampaign(
    val campaignNumber: String? = null,
    val component: String? = null,
    val summary: String? = null,
    val remedy: String? = null,
)
