package ru.rennono.inucar.ui.wiring

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import ru.rennono.inucar.data.StudioAccount
import ru.rennono.inucar.data.Wallet

/**
 * The studio workspace surface's seam: renders the workspace and routes order links to it.
 */
internal interface WorkspaceWire {
    /**
     * Only implementations that receive order links override openOrderLink; the default refuses
     * every link.
     */
    @Composable
    fun Workspace(
        scope: WiringScope,
        studio: StudioAccount,
        wallet: Wallet?,
        overlayOpen: Boolean,
        onExit: () -> Unit,
        modifier: Modifier,
    )

    /** Hand [orderId] to the workspace registered to receive it; `false` when none can take it. */
    fun openOrderLink(scope: WiringScope, orderId: String): Boolean = false
}
