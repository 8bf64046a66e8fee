/*
 * Lists the fixed groups a StudioService belongs to, each serialized under its entry name.
 */
package ru.rennono.inucar.feature.studiowork

import kotlinx.serialization.Serializable

/**
 * Группа услуг в справочнике.
 */
@Serializable
enum class StudioServiceGroup {
    filmParts,
    bodyProtection,
    ceramicPolish,
    glass,
    interior,
    other,
}
