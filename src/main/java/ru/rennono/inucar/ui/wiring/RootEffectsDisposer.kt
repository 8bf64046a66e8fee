/*
 * Releases chat stores when the owning Compose effect is disposed.
 */
package ru.rennono.inucar.ui.wiring

private class RootEffectsDisposer(private val scope: ru.rennono.inucar.ui.wiring.WiringScope) : androidx.compose.runtime.DisposableEffectResult {
    override fun dispose() {
        // Stores are selected by the scope's generation.
        DirectoryWiring.releaseChatStores(scope.generation)
    }
}
