/*
 * Declares the directory screens the wiring renders, a studios list and chat messages, plus
 * optional hooks.
 */
package ru.rennono.inucar.ui.wiring

import android.content.Context

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import ru.rennono.inucar.data.StudioMembership
import ru.rennono.inucar.feature.studiowork.chat.StudioChatSide
import ru.rennono.inucar.feature.tryon.TryOnStudioQuoteGateway

interface DirectoryWire {
    @Composable
    fun Studios(
        scope: WiringScope,
        membership: StudioMembership?,
        modifier: Modifier,
    )

    @Composable fun RootEffects(scope: WiringScope) {}

    @Composable
    fun Messages(
        scope: WiringScope,
        side: StudioChatSide,
        dialogId: String?,
        onBack: () -> Unit,
    )

    /**
     * The defaults here, in RootEffects and in purge do nothing, so implementations override only
     * what they need.
     */
    fun onScopeExit(scope: WiringScope) {}

    suspend fun purge(context: Context, accountId: String) {}

    /**
     * Returning null, the default, leaves callers without a quote gateway.
     */
    fun quoteGateway(scope: WiringScope): TryOnStudioQuoteGateway? = null
}
