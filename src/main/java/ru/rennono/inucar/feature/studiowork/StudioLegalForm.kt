/*
 * Serializable legal form of a business, with two entries.
 */
package ru.rennono.inucar.feature.studiowork

import kotlinx.serialization.Serializable

@Serializable
enum class StudioLegalForm {
    ip,
    ooo,
}
