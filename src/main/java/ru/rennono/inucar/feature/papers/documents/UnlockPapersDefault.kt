/*
 * Runs unlockPapers with the given authenticate step, haptics, and opening, failed and unlocked
 * states. It passes no vibrateFailure argument, so that parameter keeps whatever default
 * unlockPapers declares.
 */
package ru.rennono.inucar.feature.papers.documents

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback

import ru.rennono.inucar.feature.europrotocol.EuroUnlockResult

private suspend fun unlockPapersDefault(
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
)
