/*
 * Reads the guard from state at call time, so the newest guard decides.
 */
package ru.rennono.inucar.feature.dossier

import androidx.compose.runtime.State

private suspend fun checkTargetGuard(
    target: CheckTarget,
    latestTargetGuard: State<suspend (CheckTarget) -> Boolean>,
): Boolean = latestTargetGuard.value(target)
