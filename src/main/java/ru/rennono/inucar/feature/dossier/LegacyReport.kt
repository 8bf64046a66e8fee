/*
 * Serializable vehicle-check report holding a status, a check time and titled sections whose
 * blocks carry label/value entries; vehicleName derives a display label from those entries.
 */
package ru.rennono.inucar.feature.dossier

import kotlinx.serialization.Serializable

@Serializable
data class LegacyReport(
    val reportId: String? = null,
    val status: String,
    val sourceName: String? = null,
    val checkedAt: String,
    val sections: List<LegacySection>,
) {
    // "Brand Model · Year" built from the vehicle section, or null when nothing is known.
    val vehicleName: String? get() {
        val vehicle = sections.firstOrNull { it.title == "Автомобиль" }
            ?.blocks
            ?.flatMap { it.entries }
            .orEmpty()
        // Brand and model join with a space, then year with " · ": brand "Lada", blank model and
        // year "2015" give "Lada · 2015", while an empty list yields null.
        return listOfNotNull(
            listOfNotNull(
                findValue(vehicle, "Марка", "Бренд"),
                findValue(vehicle, "Модель"),
            ).joinToString(" ").takeIf { it.isNotBlank() },
            findValue(vehicle, "Год выпуска", "Модельный год"),
        ).takeIf { it.isNotEmpty() }?.joinToString(" · ")
    }

    private fun findValue(entries: List<LegacyEntry>, vararg labels: String): String? =
        entries.firstOrNull { it.label in labels }?.value?.takeIf { it.isNotBlank() }
}
