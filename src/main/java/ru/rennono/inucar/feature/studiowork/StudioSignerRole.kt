package ru.rennono.inucar.feature.studiowork

import kotlinx.serialization.Serializable

/** Кто подписал документ. */
@Serializable
enum class StudioSignerRole { client, studio }
