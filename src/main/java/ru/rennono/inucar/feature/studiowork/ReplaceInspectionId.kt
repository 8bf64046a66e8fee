/*
 * Returns the id of a StudioInspection, typed as that property declares.
 */
package ru.rennono.inucar.feature.studiowork

internal object ReplaceInspectionId {
    operator fun invoke(inspection: StudioInspection) = inspection.id
}
