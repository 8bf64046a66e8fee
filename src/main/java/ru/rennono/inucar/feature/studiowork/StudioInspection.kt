/*
 * Immutable inspection record for one order, where each with-method returns a new copy that the
 * caller must keep. Setting perfect to true clears all damage marks, and adding a mark to a
 * perfect inspection returns it unchanged. Removing or editing marks always resets the perfect
 * flag. Marks are found by id, ignoring case.
 */
package ru.rennono.inucar.feature.studiowork

import java.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class StudioInspection(
    val id: String,
    val orderID: String,
    @Serializable(with = StudioInstantSerializer::class)
    val createdAt: Instant,
    val isPerfect: Boolean = false,
    val marks: List<StudioDamageMark> = emptyList(),
    val intake: StudioIntake = StudioIntake(),
) {
    fun withPerfect(value: Boolean): StudioInspection =
        copy(
            isPerfect = value,
            marks = if (value) emptyList() else marks,
        )

    /**
     * Coordinates are clamped to 0..1, so x = 1.4 is stored as 1.0. The id is not checked against
     * existing marks, so two marks can share one.
     */
    fun withMark(id: String, x: Double, y: Double): StudioInspection {
        if (isPerfect) return this
        return copy(
            isPerfect = false,
            marks =
                marks.toMutableList().apply {
                    add(
                        StudioDamageMark(
                            id,
                            x.coerceIn(0.0, 1.0),
                            y.coerceIn(0.0, 1.0),
                        ),
                    )
                },
        )
    }

    /**
     * Unlike updateMark, an unknown id throws nothing, yet isPerfect is still set to false.
     */
    fun withoutMark(id: String): StudioInspection =
        copy(
            isPerfect = false,
            marks = marks.filterNot { it.id.equals(id, ignoreCase = true) },
        )

    fun withMarkType(id: String, type: StudioDamageType): StudioInspection =
        updateMark(id) { it.copy(type = type) }

    fun withMarkNote(id: String, note: String): StudioInspection =
        updateMark(id) { it.copy(note = studioInspectionNote(note)) }

    fun withoutPhoto(markID: String, photoID: String): StudioInspection =
        updateMark(markID) { mark ->
            mark.copy(photos = mark.photos.filterNot { it.id.equals(photoID, ignoreCase = true) })
        }

    /**
     * Throws StudioWriteException when no mark matches. Otherwise every mark whose id matches,
     * ignoring case, is passed through change.
     */
    fun updateMark(id: String, change: (StudioDamageMark) -> StudioDamageMark): StudioInspection {
        if (marks.none { it.id.equals(id, ignoreCase = true) }) throw StudioWriteException()
        return copy(
            isPerfect = false,
            marks =
                marks.map { mark ->
                    if (mark.id.equals(id, ignoreCase = true)) change(mark) else mark
                },
        )
    }

    companion object {
        const val MaxPhotos: Int = 6

        /**
         * Starts not perfect, with no marks and a default intake.
         */
        fun blank(orderId: String, now: Instant = studioNow()): StudioInspection =
            StudioInspection(
                id = studioInspectionID(orderId),
                orderID = orderId,
                createdAt = now,
            )
    }
}
