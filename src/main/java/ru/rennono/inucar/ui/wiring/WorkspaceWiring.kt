package ru.rennono.inucar.ui.wiring

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import ru.rennono.inucar.data.StudioAccount
import ru.rennono.inucar.data.Wallet
import ru.rennono.inucar.feature.studiowork.StudioWorkspace

/** The workspace surface, with its order-link receiver. */
internal object WorkspaceWiring : WorkspaceWire {
    /**
     * The registered order-link receiver. The scope is kept so a link is handed only to a
     * receiver of the same model and generation, and only while that scope is current.
     */
    private class LinkEntry(val scope: WiringScope, val open: (String) -> Boolean)

    /**
     * One slot for the whole process: the latest registration wins, and only one receiver exists
     * at a time.
     */
    private var linkEntry: LinkEntry? = null

    @Composable
    override fun Workspace(
        scope: WiringScope,
        studio: StudioAccount,
        wallet: Wallet?,
        overlayOpen: Boolean,
        onExit: () -> Unit,
        modifier: Modifier,
    ) {
        // Registering replaces any previous receiver; the returned callback clears the entry
        // only if it is still this one.
        val linkRegistrar: ((String) -> Boolean) -> () -> Unit = remember(scope) {
            { open ->
                val entry = LinkEntry(scope, open)
                // remember(scope) keeps this registrar across recompositions; a new scope gets a
                // new one.
                linkEntry = entry
                { if (linkEntry === entry) linkEntry = null }
            }
        }
        StudioWorkspace(
            scope,
            studio,
            wallet,
            overlayOpen,
            onExit,
            modifier,
            linkRegistrar = linkRegistrar,
        )
    }

    override fun openOrderLink(scope: WiringScope, orderId: String): Boolean {
        // The receiver needs the same model instance and an equal generation, and the caller's
        // scope must be current; otherwise the receiver is never called.
        val entry = linkEntry?.takeIf { it.scope.model === scope.model && it.scope.generation == scope.generation && scope.isCurrent() } ?: return false
        return entry.open(orderId)
    }
}
