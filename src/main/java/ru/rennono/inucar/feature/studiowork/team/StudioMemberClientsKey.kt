/*
 * Turns a per-client key function into an index-based one, returning the key for the client at
 * that index.
 */
package ru.rennono.inucar.feature.studiowork.team

import ru.rennono.inucar.data.StudioMemberClient

class StudioMemberClientsKey(
    private val key: (StudioMemberClient) -> Any,
    private val items: List<StudioMemberClient>
) : (Int) -> Any {

    override fun invoke(i: Int): Any = key(items[i])
}
