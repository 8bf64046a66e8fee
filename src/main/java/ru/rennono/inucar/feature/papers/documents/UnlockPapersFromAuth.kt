/*
 * Forwards every argument to unlockPapers unchanged and additionally passes vibrateFailure = true.
 * This is the only difference from unlockPapersDefault, so this entry point explicitly asks for
 * failure vibration.
 */
package ru.rennono.inucar.feature.papers.documents

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback

import ru.rennono.inucar.feature.europrotocol.EuroUnlockResult

private suspend fun unlockPapersFromAuth(
    requiresUnlock: Boolean,
    authenticate: suspend (Boolean) -> EuroUnlockResult,
    haptics: HapticFeedback,
    opening: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    unlocked: MutableState<Boolean>,
) = unlockPapers(
    requiresUnlock = requiresUnlock,
    authenticate = authenticate,
    haptics = haptics,
    opening = opening,
    failed = failed,
    unlocked = unlocked,
    vibrateFailure = true,
)
