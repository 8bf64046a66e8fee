/*
 * Lists the two kinds a studio money account can be.
 */
package ru.rennono.inucar.feature.studiowork

import kotlinx.serialization.Serializable

@Serializable
enum class StudioMoneyAccountKind {
    /**
     * Without SerialName, these lowercase names are the serialized values, so renaming them
     * changes the serialized form.
     */
    cash,
    bank,
}
