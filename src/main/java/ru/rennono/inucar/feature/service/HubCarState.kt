package ru.rennono.inucar.feature.service

/**
 * The car-specific states behind the hub's greeting. [AwaitingVin] is
 * for a card that still waits for its VIN.
 */
enum class HubCarState { Known, NeedsCard, AwaitingVin }
