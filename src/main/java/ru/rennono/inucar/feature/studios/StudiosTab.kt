/*
 * Builds the studio directory screen from the view model's query, city, directory load, nearby,
 * refreshing and blocked flows, each collected as lifecycle-aware state. It drops blocked studios
 * from a loaded directory and works out whether a search is active and whether to show the entry
 * item. It then picks a fixed column count from the usable width and the font scale.
 * Pull-to-refresh calls model.refresh, and studioDirectoryItems fills the grid from the derived
 * values and callbacks.
 */
package ru.rennono.inucar.feature.studios

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.rennono.inucar.ui.design.InUCarSpacing

// Studio directory: the public studios, minus blocked ones, in a pull-to-refresh grid.
@Composable
internal fun StudiosDirectory(
    model: StudiosViewModel,
    listState: LazyGridState,
    record: StudioTrialRecord,
    showInvitation: Boolean,
    onOpenMessages: () -> Unit,
    modifier: Modifier,
    requestLocationPermission: () -> Unit,
) {
    val query by model.query.collectAsStateWithLifecycle()
    val city by model.city.collectAsStateWithLifecycle()
    val directory by model.directory.collectAsStateWithLifecycle()
    val nearby by model.nearby.collectAsStateWithLifecycle()
    val refreshing by model.refreshing.collectAsStateWithLifecycle()
    val focusManager = LocalFocusManager.current
    val haptic = LocalHapticFeedback.current
    val imeScroll = studioDirectoryImeScroll()
    // True when either the query or the city has non-whitespace text, so a city filter alone
    // counts as a search.
    val hasSearch = !(query.isBlank() && city.isBlank())
    val blocked by model.blocked.collectAsStateWithLifecycle()
    // Only a Ready load yields studios; any other state gives an empty list. Blocked ids are
    // removed first, so the fixed-id lookup below never returns a blocked studio.
    val studios = (directory as? StudiosLoad.Ready)?.value.orEmpty().filterNot { it.publicId in blocked }
    // Null when that id is absent from the load or has been blocked.
    val studio = studios.firstOrNull { it.publicId == "l18kc0pjkkfw" }
    // The entry shows whenever that studio is present, even during a search; otherwise it needs a
    // non-empty list and no search, so query "yoga" without that studio gives false.
    val showEntry = studio != null || (studios.isNotEmpty() && !hasSearch)
    val onSearch = { model.search() }
    BoxWithConstraints(modifier) {
        // Subtracts the inset from both sides, matching the grid's horizontal contentPadding; with
        // a 400dp max and a 16dp inset this gives 368dp.
        val contentWidth = maxWidth - InUCarSpacing.pageInset * 2
        // The count depends on both the usable width and the user's font scale, so changing the
        // text size can change the layout.
        val columns = studioDirectoryColumns(
            availableDp = contentWidth.value,
            fontScale = LocalDensity.current.fontScale,
        )
        // The indicator follows model.refreshing and stays visible until the model clears that
        // flag.
        PullToRefreshBox(
            isRefreshing = refreshing,
            onRefresh = model::refresh,
        ) {
            LazyVerticalGrid(
                columns = GridCells.Fixed(columns),
                modifier = Modifier.fillMaxSize().then(imeScroll),
                state = listState,
                contentPadding = PaddingValues(
                    horizontal = InUCarSpacing.pageInset,
                    vertical = InUCarSpacing.pageInset,
                ),
                verticalArrangement = Arrangement.spacedBy(InUCarSpacing.m),
                horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.m),
            ) {
                // Receives the raw directory load as well as the filtered studios, so the load
                // state stays available alongside the list.
                studioDirectoryItems(
                    showInvitation = showInvitation,
                    showEntry = showEntry,
                    columns = columns,
                    query = query,
                    city = city,
                    nearby = nearby,
                    directory = directory,
                    record = record,
                    hasSearch = hasSearch,
                    studio = studio,
                    studios = studios,
                    blocked = blocked,
                    onSearch = onSearch,
                    requestLocationPermission = requestLocationPermission,
                    model = model,
                    focusManager = focusManager,
                    haptic = haptic,
                    onOpenMessages = onOpenMessages,
                )
            }
        }
    }
}
