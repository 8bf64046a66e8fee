/*
 * Renders one order cell of a grid. It looks up the order by index and wraps each card action so
 * it first hides the soft keyboard and clears focus. It then forwards the order or client id to
 * the supplied callbacks and hands everything to StudioOrderCard.
 */
package ru.rennono.inucar.feature.studiowork

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

/** Ячейка сетки заказов: карточка заказа с её обработчиками. */
class StudioOrderGridItem(
    private val items: List<StudioOrder>,
    private val book: StudioBook,
    private val keyboard: SoftwareKeyboardController?,
    private val focus: FocusManager,
    private val onShare: (String) -> Unit,
    private val workspaceState: StudioWorkspaceState?,
    private val onNewForClient: ((String, String) -> Unit)?,
    private val sheetClientId: MutableState<String?>,
    private val onClient: ((String) -> Unit)?,
    private val onOrder: (String) -> Unit,
    private val onAdvance: ((String, StudioOrderStatus, StudioOrderStatus) -> Unit)?,
    private val editable: Boolean,
    private val failedStageOrderId: String?,
) {

    @Composable
    operator fun invoke(scope: LazyGridItemScope, i: Int) {
        // i must be a valid index into items, or this lookup throws.
        val order = items[i]
        val onShareClick = {
            keyboard?.hide()
            focus.clearFocus()
            onShare(order.id)
        }
        val onSelectClick: (String) -> Unit = { clientId ->
            keyboard?.hide()
            focus.clearFocus()
            when {
                // The first matching branch wins. With both a workspace state and a new-for-client
                // callback, the id goes into sheetClientId instead of navigating. Otherwise
                // onClient is used, else the order opens.
                workspaceState != null && onNewForClient != null ->
                    sheetClientId.value = clientId
                onClient != null -> onClient(clientId)
                else -> onOrder(order.id)
            }
        }
        // This is null when onAdvance is null, so the card gets no advance action. Otherwise it
        // binds this order's id and current status to the chosen next status.
        val onAdvanceClick: ((StudioOrderStatus) -> Unit)? = onAdvance?.let { advance ->
            { next -> advance(order.id, order.status, next) }
        }
        val onOrderClick = {
            keyboard?.hide()
            focus.clearFocus()
            onOrder(order.id)
        }
        // failed matches ids ignoring case, and a null failedStageOrderId never matches.
        StudioOrderCard(
            book = book,
            order = order,
            onShare = onShareClick,
            onSelectClient = onSelectClick,
            onAdvance = onAdvanceClick,
            editable = editable,
            failed = failedStageOrderId.equals(order.id, ignoreCase = true),
            onOpenOrder = onOrderClick,
        )
    }
}
