package ru.rennono.inucar.feature.papers.stories

import java.time.Instant

import ru.rennono.inucar.feature.papers.documents.PaperAttachment

/**
 * Сравнение образа как источник истории: название, образец цвета и
 * вложения «до» и «после».
 */
data class LookStorySource(
    val source: SuggestionSource,
    val date: Instant,
    val name: String,
    val sourceName: String?,
    val swatch: String?,
    val before: PaperAttachment?,
    val after: PaperAttachment?,
    /** Авто сравнения; null – источник годится ко всем авто. */
    val vehicleId: String? = null,
) {
    /**
     * Без привязки к авто источник доступен всегда, иначе – только для
     * авто с тем же идентификатором (без учёта регистра).
     */
    fun isAvailableFor(vehicleId: String?): Boolean =
        this.vehicleId == null || this.vehicleId.equals(vehicleId, ignoreCase = true)
}
