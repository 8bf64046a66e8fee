/*
 * Hands out a plain callback that launches refresh in a scope tied to this composition; each call
 * starts its own run, and all are cancelled when the composable leaves.
 */
package ru.rennono.inucar.feature.studiowork.team

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun StudioTeamReloadEffect(
    api: StudioTeamApi,
    loading: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    members: MutableState<List<StudioTeamMember>?>,
    error: MutableState<Int?>,
): () -> Unit {
    val scope = rememberCoroutineScope()
    return { scope.launch { refresh(api, loading, busy, members, error) } }
}
