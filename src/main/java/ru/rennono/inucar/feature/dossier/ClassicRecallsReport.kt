/*
 * Builds a JSON recalls section from a serializable report, with one provenance value shared by
 * every campaign entry and caller defaults filling a missing component or number.
 */
package ru.rennono.inucar.feature.dossier

import java.time.Instant
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class ClassicRecallsReport(
    val status: String,
    val sourceName: String,
    val checkedAt: String,
    val campaigns: List<ClassicRecallCampaign>,
) {
    fun section(note: String, defaultTitle: String, defaultNumber: String): JsonObject {
        val source = sourceName
        // Instant.parse accepts only ISO-8601 instant text and throws otherwise, so a malformed
        // checkedAt fails the whole section.
        val checked = Instant.parse(checkedAt)
        val provenance = classicProvenance(
            id = "nhtsa_recalls_by_model",
            source = source,
            checked = checked,
        )
        // Null summary or remedy is dropped before joining, so a remedy alone gives just its text
        // and both null give an empty detail.
        return classicSourceSection(
            kind = "recalls",
            status = "available",
            entries = campaigns.map { campaign ->
                classicEntry(
                    label = campaign.component ?: defaultTitle,
                    value = campaign.campaignNumber ?: defaultNumber,
                    detail = listOfNotNull(campaign.summary, campaign.remedy).joinToString(" · "),
                    source = provenance,
                )
            },
            note = note,
            source = provenance,
        )
    }
}
