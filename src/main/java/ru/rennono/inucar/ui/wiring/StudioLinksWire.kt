/*
 * Declares the studio link and membership hooks a wiring must supply, each taking the caller's
 * WiringScope; no member has a default, so every implementation defines all five.
 */
package ru.rennono.inucar.ui.wiring

import androidx.compose.runtime.Composable
import ru.rennono.inucar.data.StudioMembership
import ru.rennono.inucar.ui.shell.PendingRoute

internal interface StudioLinksWire {
    fun receiveLink(scope: WiringScope, raw: String): Boolean

    @Composable
    fun membership(scope: WiringScope): StudioMembership?

    @Composable
    fun MemberRoot(
        scope: WiringScope,
        route: PendingRoute?,
        content: @Composable () -> Unit,
    )

    /**
     * Takes a non-null event, unlike MemberRoot, whose route may be null.
     */
    @Composable
    fun OrderOverlay(
        scope: WiringScope,
        event: PendingRoute,
        onClose: () -> Unit,
    )

    @Composable
    fun ClientContracts(
        scope: WiringScope,
        preferredVin: String?,
        unlocked: Boolean,
    )
}
