/*
 * Ignores its string argument and always returns null, in a suspend context.
 */
package ru.rennono.inucar.feature.studiowork

internal suspend fun studioNullStringAction(value: String): String? = null
