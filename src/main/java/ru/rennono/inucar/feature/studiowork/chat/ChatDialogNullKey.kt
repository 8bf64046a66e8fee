/*
 * Key function that ignores its item and always returns null.
 */
package ru.rennono.inucar.feature.studiowork.chat

internal val ChatDialogNullKey: (Any?) -> Nothing? = { null }
