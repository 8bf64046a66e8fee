/*
 * Returns the key of the client at an index; bad indexes throw.
 */
package ru.rennono.inucar.feature.studiowork

internal class ClientKeyAt(
    private val key: (StudioClient) -> Any,
    private val items: List<StudioClient>,
) : (Int) -> Any { override fun invoke(index: Int): Any = key(items[index]) }
