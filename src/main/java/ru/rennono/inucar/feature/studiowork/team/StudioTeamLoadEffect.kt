/*
 * Runs refresh once on entering composition and restarts it whenever a different api is passed,
 * cancelling the run for the previous one.
 */
package ru.rennono.inucar.feature.studiowork.team

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState

@Composable
internal fun StudioTeamLoadEffect(
    api: StudioTeamApi,
    loading: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    members: MutableState<List<StudioTeamMember>?>,
    error: MutableState<Int?>,
) {
    LaunchedEffect(api) { refresh(api, loading, busy, members, error) }
}
