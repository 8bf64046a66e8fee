package ru.rennono.inucar.ui.wiring

import ru.rennono.inucar.feature.europrotocol.EuroUnlockResult

// A scope that is no longer current is cancelled before any prompt; with the
// lock disabled the result is unlocked straight away.
internal suspend fun rememberLockResult(
    scope: WiringScope,
    packLockEnabled: Boolean,
    authenticate: suspend (allowKeyReset: Boolean) -> EuroUnlockResult,
): EuroUnlockResult {
    // Checked first, so a stale scope never gets Unlocked.
    if (!scope.isCurrent()) return EuroUnlockResult.Cancelled
    // authenticate is always called with allowKeyReset false.
    return if (packLockEnabled) authenticate(false) else EuroUnlockResult.Unlocked
}
