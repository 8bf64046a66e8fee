package ru.rennono.inucar.data

import kotlinx.serialization.Serializable

/**
 * Фиксированный набор зон кузова. Имена констант служат ключами сериализации,
 * поэтому переименовывать их нельзя.
 */
@Serializable
enum class BodyZone {
    /**
     * Stored marks naming a removed constant fail to decode.
     */
    frontBumper,
    hood,
    frontFender,
    roof,
    frontDoor,
    rearDoor,
    trunkLid,
    rearFender,
    rearBumper,
}
