package ru.rennono.inucar.feature.europrotocol

import androidx.compose.runtime.DisposableEffectResult
import kotlinx.coroutines.launch

/** Чистит гостевой черновик при закрытии экрана, если он больше не актуален. */
internal class EuroprotocolScreenDisposable(
    private val isSameAccount: () -> Boolean,
    private val store: EuroDraftStore,
) : DisposableEffectResult {
    override fun dispose() {
        // Clearing runs on euroWriter rather than the composition, so it outlives the screen. A
        // failed clear is swallowed.
        if (!isSameAccount()) euroWriter.launch { runCatching { store.clearGuest() } }
    }
}
