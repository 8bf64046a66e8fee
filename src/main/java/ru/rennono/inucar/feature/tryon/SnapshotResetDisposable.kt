package ru.rennono.inucar.feature.tryon

import androidx.compose.runtime.DisposableEffectResult
import java.util.concurrent.atomic.AtomicReference

class SnapshotResetDisposable(private val snapshot: AtomicReference<Any?>) : DisposableEffectResult {
    override fun dispose() {
        // After dispose the shared reference holds ClearedSnapshot, not the last value.
        snapshot.set(ClearedSnapshot)
    }
}

/** Marks a snapshot reference whose effect was disposed. */
internal object ClearedSnapshot
