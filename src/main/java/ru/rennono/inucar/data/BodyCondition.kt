package ru.rennono.inucar.data

import kotlinx.serialization.Serializable

/** The body condition values. */
@Serializable
enum class BodyCondition { painted, replaced, chipped }
