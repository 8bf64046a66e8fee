/*
 * Zero-argument action that, when run, passes the client's id to onClient.
 */
package ru.rennono.inucar.feature.studiowork

internal class StudioClientSelectAction(
    private val onClient: (String) -> Unit,
    private val client: StudioClient,
) : () -> Unit { override fun invoke() = onClient(client.id) }
