/*
 * Tracks one pending open action by holding its cleanup in Compose state, so pending can be
 * observed. release runs that cleanup and clears it, and dispose also blocks later launches.
 */
package ru.rennono.inucar.feature.service

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal class ServiceOriginalHandoff {

    private var disposed = false
    private var cleanup by mutableStateOf<(() -> Unit)?>(null)

    val pending: Boolean
        get() = cleanup != null

    fun launch(
        canOpen: () -> Boolean,
        cleanup: () -> Unit,
        open: () -> Unit
    ): Boolean {
        // A refused launch runs its cleanup at once instead of storing it.
        if (disposed || pending || !canOpen()) {
            cleanup()
            return false
        }
        this.cleanup = cleanup
        return try {
            open()
            true
        } catch (error: RuntimeException) {
            release()
            throw error
        }
    }

    fun release() {
        val active = cleanup
        // Clearing before invoking keeps a reentrant release from running the same cleanup twice.
        cleanup = null
        active?.invoke()
    }

    fun dispose() {
        disposed = true
        release()
    }
}
