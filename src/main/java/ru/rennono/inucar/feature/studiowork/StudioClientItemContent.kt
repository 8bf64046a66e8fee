/*
 * Renders one lazy-list client row: picks the client by index, finds its orders under the
 * lowercased id, sums their rubles and shows the stats in a clickable tile.
 */
package ru.rennono.inucar.feature.studiowork

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import java.util.Locale

internal class StudioClientItemContent(
    private val items: List<StudioClient>,
    private val ordersByClient: Map<String, List<StudioOrder>>,
    private val onClient: (StudioClient) -> Unit,
    private val carsByClient: Map<String, List<StudioCar>>,
    private val topSpend: Long
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val client = items[index]
        // A client with no orders gets an empty list, so spend is 0.
        val clientOrders = ordersByClient[client.id.lowercase(Locale.ROOT)].orEmpty()
        val spend = clientOrders.sumOf { it.totalRubles }
        // remember reuses the click lambda until onClient or client changes.
        StudioOrderTile(onClick = remember(onClient, client) { { onClient(client) } }) {
            StudioClientStats(
                carsByClient = carsByClient,
                client = client,
                orders = clientOrders,
                spend = spend,
                topSpend = topSpend
            )
        }
    }
}
