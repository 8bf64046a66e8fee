package ru.rennono.inucar.ui.wiring

import androidx.compose.runtime.State
import ru.rennono.inucar.feature.tryon.TryOnStudioEntry

// Saves the look only while the session is still current and bound to the
// account of the Try On source.
internal suspend fun saveStudioLook(
    live: State<WiringScope>,
    source: TryOnStudioEntry,
    title: String,
    subtitle: String,
    bs: ByteArray,
): Boolean {
    val alive = live.value
    if (!alive.isCurrent()) return false
    // A signed-out or switched account returns false instead of saving under the wrong account.
    if (alive.handle?.accountId != source.accountId) return false
    return StudioBookWiring.saveLookOnce(alive, title, subtitle, bs)
}
