package ru.rennono.inucar.feature.studiowork

import kotlinx.serialization.Serializable

/**
 * Stages of an order, in the order they are passed. Constant names are the serialized strings.
 */
@Serializable
enum class StudioOrderStatus {
    new,
    inWork,
    ready,
    issued;

    /** The one forward step, or null on the last stage. */
    val next: StudioOrderStatus? get() = entries.getOrNull(ordinal + 1)
}
