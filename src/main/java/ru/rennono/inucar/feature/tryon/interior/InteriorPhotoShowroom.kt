/*
 * Bundles a look, an optional selected zone, copy text and a zone-selection callback.
 */
package ru.rennono.inucar.feature.tryon.interior

data class InteriorPhotoShowroom(
    val look: InteriorLook,
    val selectedZone: InteriorShowroomZone?,
    val copy: InteriorShowroomCopy,
    val onSelect: (InteriorShowroomZone) -> Unit,
)
