package ru.rennono.inucar.feature.studiowork

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType

import java.time.Instant

import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarPalette

// Content of the operation form dialog: lays out the account, amount, date,
// article, order and comment fields for a studio operation.
@Composable
private fun ColumnScope.StudioOperationFormContent(
    transfer: Boolean,
    kind: StudioOperationKind,
    accounts: List<StudioMoneyAccount>,
    articles: List<StudioArticle>,
    book: StudioBook,
    uiState: StudioWorkspaceState,
    order: StudioOrder?,
    enabled: Boolean,
    context: Context,
    accountId: MutableState<String>,
    toAccountId: MutableState<String>,
    articleId: MutableState<String?>,
    orderId: MutableState<String>,
    amount: MutableState<String>,
    date: MutableState<String>,
    comment: MutableState<String>
) {
    if (transfer) {
        // An unknown source account shows an empty name.
        val sourceAccount = accounts.firstOrNull { it.id.equals(accountId.value, true) }
            ?.let { studioAccountDisplayName(it) }.orEmpty()
        Text(stringResource(R.string.sw_finance_from_account, sourceAccount))
    }
    if (order != null) {
        // For an operation bound to an order the comment holds the cost name.
        StudioField(
            value = comment.value,
            onValueChange = { comment.value = it },
            labelRes = R.string.sw_finance_cost_name
        )
        // Suggestions come from earlier order-bound expense comments, deduplicated, matched
        // case-insensitively and capped at four. An exact match is dropped so a chosen name stops
        // suggesting itself. An empty field matches every comment, so the first four are shown.
        book.operations
            .asSequence()
            .filter { operation ->
                operation.kind == StudioOperationKind.expense &&
                    operation.orderID != null &&
                    operation.comment.isNotBlank()
            }
            .map { it.comment }
            .distinct()
            .filter { it.contains(comment.value, true) && it != comment.value }
            .take(4)
            .forEach { suggestion ->
                InUCarButton(
                    title = suggestion,
                    onClick = { comment.value = suggestion },
                    style = InUCarButtonStyle.Text
                )
            }
    }
    StudioField(
        amount.value,
        { amount.value = digits(it, 9) },
        R.string.sw_staff_amount,
        keyboard = KeyboardType.Number
    )
    // Instant.parse throws if date is not an ISO-8601 instant, so date must always hold
    // Instant.toString output, which the callback writes back.
    StudioDateField(Instant.parse(date.value), R.string.sw_staff_date) { date.value = it.toString() }
    if (transfer) {
        // The source account is excluded, compared case-insensitively like the source lookup, so a
        // transfer cannot target its own account.
        StudioChoiceField(
            labelRes = R.string.sw_finance_to_account,
            options = accounts.filterNot { it.id.equals(accountId.value, true) }
                .map { account -> account.id to studioAccountDisplayName(account) },
            selected = toAccountId.value,
            onSelected = { toAccountId.value = it },
            enabled = enabled
        )
    } else {
        StudioChoiceField(
            labelRes = R.string.sw_finance_account,
            options = accounts.map { account -> account.id to studioAccountDisplayName(account) },
            selected = accountId.value,
            onSelected = { accountId.value = it },
            enabled = enabled
        )
        // Without an order, "" is the no-article choice and is preselected. With an order that
        // choice is absent, and a null selection shows the placeholder.
        StudioChoiceField(
            labelRes = R.string.sw_finance_article,
            options = buildList {
                if (order == null) add("" to stringResource(R.string.sw_finance_no_article))
                addAll(articles.map { article -> article.id to studioArticleDisplayName(article) })
            },
            selected = articleId.value ?: if (order == null) "" else null,
            onSelected = { articleId.value = it },
            enabled = enabled,
            placeholderRes = R.string.sw_finance_choose_article
        )
        // The order picker appears only for an expense not already bound to an order.
        if (kind == StudioOperationKind.expense && order == null) {
            StudioChoiceField(
                labelRes = R.string.sw_finance_order,
                options = buildList {
                    add("" to stringResource(R.string.sw_finance_no_order))
                    // Orders are listed newest first as "number · client". The client part is
                    // dropped when the client is not found.
                    book.orders
                        .sortedByDescending { it.createdAt }
                        .forEach { orderItem ->
                            add(
                                orderItem.id to listOfNotNull(
                                    orderNumber(context, orderItem),
                                    book.client(orderItem.clientID)?.name
                                ).joinToString(" · ")
                            )
                        }
                },
                selected = orderId.value,
                onSelected = { orderId.value = it },
                enabled = enabled,
                placeholderRes = R.string.sw_finance_order_not_set
            )
        }
        // With an order, the cost-name field above already edits comment.
        if (order == null) {
            StudioField(comment.value, { comment.value = it }, R.string.sw_comment, singleLine = false)
        }
    }
    // A failed transfer reuses the save-failed notice but shows transfer-specific text.
    if (uiState.notice == R.string.sw_client_save_failed) {
        Text(
            stringResource(
                if (transfer) R.string.sw_finance_transfer_error
                else R.string.sw_client_save_failed
            ),
            color = InUCarPalette.danger
        )
    }
}
