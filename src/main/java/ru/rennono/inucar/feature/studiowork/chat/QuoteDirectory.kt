/*
 * Groups, in one private value, the chosen city, nearby state, loaded studio list and logo store
 * with its key function, plus callbacks that set the city, refresh or toggle nearby.
 */
package ru.rennono.inucar.feature.studiowork.chat

import ru.rennono.inucar.feature.studios.NearbyState
import ru.rennono.inucar.feature.studios.PublicStudio
import ru.rennono.inucar.feature.studios.StudiosLoad
import ru.rennono.inucar.feature.studios.StudiosSnapshotStore

private data class QuoteDirectory(
    val city: String,
    val nearby: NearbyState,
    val results: StudiosLoad<List<PublicStudio>>,
    val logos: StudiosSnapshotStore,
    val logoKey: (String) -> String,
    val setCity: (String) -> Unit,
    val refresh: () -> Unit,
    val toggleNearby: () -> Unit,
)
