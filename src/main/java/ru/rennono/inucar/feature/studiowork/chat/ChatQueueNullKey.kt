/*
 * Key function for queue items that always returns null.
 */
package ru.rennono.inucar.feature.studiowork.chat

internal val ChatQueueNullKey: (Any?) -> Nothing? = { null }
