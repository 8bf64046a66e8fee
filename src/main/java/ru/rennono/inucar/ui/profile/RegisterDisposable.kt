/*
 * Effect result that unregisters on disposal by invoking the registration callback with null.
 */
package ru.rennono.inucar.ui.profile

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import androidx.lifecycle.ViewModelStoreOwner

private class RegisterDisposable(
    private val registerState: State<(ViewModelStoreOwner?) -> Unit>,
) : DisposableEffectResult {
    override fun dispose() {
        // The state is read at dispose time, so the newest callback runs.
        registerState.value.invoke(null)
    }
}
