package ru.rennono.inucar.feature.studiowork

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import java.time.Instant
import ru.rennono.inucar.R

@Composable
fun StudioOperationForm(
    book: StudioBook,
    state: StudioWorkspaceState,
    kind: StudioOperationKind,
    fromID: String? = null,
    fixedOrder: StudioOrder? = null,
    onClose: () -> Unit
) {
    val context = LocalContext.current
    val activeAccounts = book.accounts.filterNot(StudioMoneyAccount::isHidden)
    var idText by rememberSaveable { mutableStateOf(studioID()) }
    var amountText by rememberSaveable { mutableStateOf("") }
    var occurredText by rememberSaveable { mutableStateOf(studioNow().toString()) }
    var accountId by rememberSaveable { mutableStateOf(fromID ?: activeAccounts.firstOrNull()?.id) }
    // The target defaults to the first visible account other than the source
    var targetAccountId by rememberSaveable {
        mutableStateOf(
            activeAccounts.firstOrNull { candidate ->
                !candidate.id.equals(fromID, ignoreCase = true)
            }?.id
        )
    }
    var articleId by rememberSaveable { mutableStateOf<String?>(null) }
    var orderId by rememberSaveable { mutableStateOf(fixedOrder?.id) }
    var note by rememberSaveable { mutableStateOf("") }
    val transfer = kind == StudioOperationKind.transfer
    val canEdit = state.editable && !state.busy
    // Text that does not parse as a whole number, such as "" or "12.50", becomes 0, so saving
    // stays disabled.
    val amountMinor = amountText.toLongOrNull() ?: 0L
    // A transfer needs a target different from the source; a missing target also counts as a
    // conflict. Ids are compared ignoring case.
    val destinationConflict = transfer &&
            (targetAccountId == null || targetAccountId.equals(accountId, ignoreCase = true))
    val visibleArticles = if (transfer) {
        emptyList()
    } else {
        // Kinds are matched by enum name because the two kinds are separate types.
        book.articles.filter { !it.isArchived && it.kind.name == kind.name }
    }
    // An operation tied to a fixed order also needs a non-blank note and a chosen article.
    val saveEnabled = canEdit &&
            accountId != null &&
            amountMinor > 0 &&
            !destinationConflict &&
            (
                    fixedOrder == null ||
                            (note.isNotBlank() && articleId?.isNotEmpty() == true)
                    )
    val title = when {
        fixedOrder != null -> R.string.sw_finance_new_cost
        transfer -> R.string.sw_finance_transfer
        kind == StudioOperationKind.income -> R.string.sw_finance_new_income
        else -> R.string.sw_finance_new_expense
    }
    val confirmText = when {
        fixedOrder != null -> R.string.sw_save
        transfer -> R.string.sw_finance_confirm_transfer
        kind == StudioOperationKind.income -> R.string.sw_finance_save_income
        else -> R.string.sw_finance_save_expense
    }

    fun submit() {
        state.addOperation(
            StudioMoneyOperation(
                id = idText,
                createdAt = studioNow(),
                localDate = studioDay(Instant.parse(occurredText)),
                kind = kind,
                amountMinor = amountMinor,
                accountId = checkNotNull(accountId),
                transferTargetAccountId = if (transfer) targetAccountId else null,
                articleId = articleId?.takeIf { it.isNotEmpty() },
                orderId = orderId.takeIf {
                    // The order link is kept only on expenses with a non-empty order id.
                    kind == StudioOperationKind.expense && !it.isNullOrEmpty()
                },
                description = note.trim()
            ),
            onClose
        )
    }

    StudioFormDialog(
        title = title,
        onDismiss = { if (!state.busy) onClose() },
        confirmText = confirmText,
        confirmEnabled = saveEnabled,
        onConfirm = ::submit
    ) {
        operationFormContent()
    }
}
