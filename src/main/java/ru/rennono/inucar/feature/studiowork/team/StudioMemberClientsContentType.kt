/*
 * Turns a per-client content-type function into an index-based one by looking up the client at
 * that index in items.
 */
package ru.rennono.inucar.feature.studiowork.team

import ru.rennono.inucar.data.StudioMemberClient

class StudioMemberClientsContentType(
    private val contentType: (StudioMemberClient) -> Any?,
    private val items: List<StudioMemberClient>
) : (Int) -> Any? {

    override fun invoke(i: Int): Any? = contentType(items[i])
}
