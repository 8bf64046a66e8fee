/*
 * Returns the opposite of the given flag, from a suspend function that does nothing else.
 */
package ru.rennono.inucar.feature.studiowork

internal suspend fun negateStudioFlag(value: Boolean): Boolean = !value
