/*
 * Draws one car row of a lazy list as a tappable tile that reports the car's id and shows the
 * owner's name, the photo attachment and the per-car counts.
 */
package ru.rennono.inucar.feature.studiowork

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.StudioCarItem(
    index: Int,
    cars: List<StudioCar>,
    onCar: (String) -> Unit,
    book: StudioBook,
    state: StudioWorkspaceState,
    orderCountsByCar: Map<String?, Int>,
    lookCountsByCar: Map<String, Int>,
) {
    val car = cars[index]
    StudioOrderTile({ onCar(car.id) }) {
        // Both count maps are looked up by lowercased car id, and a car missing from either map
        // shows 0.
        StudioCarRegistryRow(
            car,
            book.client(car.clientID)?.name,
            state.studioAttachment(car.photoFileName),
            orderCountsByCar[car.id.lowercase()] ?: 0,
            lookCountsByCar[car.id.lowercase()] ?: 0,
        )
    }
}
