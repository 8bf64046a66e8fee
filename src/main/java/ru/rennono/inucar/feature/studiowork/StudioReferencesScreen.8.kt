package ru.rennono.inucar.feature.studiowork

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import java.time.YearMonth
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle

// Card content with the active income or expense articles of a studio book, each with its share
// of the month's operations of that kind, an actions menu and a button to add a new article.
@Composable
private fun ColumnScope.StudioArticlesCardContent(
    kind: StudioArticleKind,
    book: StudioBook,
    editKind: MutableState<StudioArticleKind?>,
    editArticleId: MutableState<String?>,
    writable: Boolean,
    month: YearMonth,
    openActions: MutableState<String?>,
    editor: StudioWorkspaceState,
) {
    StudioHeading(
        if (kind == StudioArticleKind.expense) R.string.sw_articles_expenses else R.string.sw_articles_incomes
    )
    // Kinds are matched by name because operations and articles carry their own kind values; only
    // operations dated in the shown month count.
    val monthOperations = book.operations.filter { operation ->
        operation.kind.name == kind.name && YearMonth.from(operation.day) == month
    }
    // This total includes operations of archived or unknown articles, so the shown shares can add
    // up to less than 100.
    val kindTotal = monthOperations.sumOf { it.amountRubles }
    book.articles.filter { it.kind == kind && !it.isArchived }.forEach { article ->
        val total = monthOperations
            .filter { it.articleID.equals(article.id, ignoreCase = true) }
            .sumOf { it.amountRubles }
        val percent = studioPercent(total, kindTotal)
        val articleLabel = studioArticleDisplayName(article)
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(articleLabel, modifier = Modifier.weight(1f))
            // Articles with no operations in the month show no share, even when a percent is
            // computed.
            if (percent != null && total > 0L) {
                Text(stringResource(R.string.sw_percent, percent))
            }
            Box {
                val menuDescription = stringResource(R.string.sw_article_actions, articleLabel)
                IconButton(
                    onClick = { openActions.value = article.id },
                    modifier = Modifier.semantics { contentDescription = menuDescription },
                    enabled = writable,
                ) {
                    // The button's semantics already name the article, so the icon adds no
                    // description.
                    Icon(Icons.Outlined.MoreVert, contentDescription = null)
                }
                DropdownMenu(
                    expanded = openActions.value == article.id,
                    onDismissRequest = { openActions.value = null },
                ) {
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.sw_article_edit)) },
                        onClick = { startArticleEdit(article, kind, openActions, editKind, editArticleId) },
                    )
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.sw_article_delete)) },
                        onClick = { removeArticle(editor, article, openActions) },
                    )
                }
            }
        }
    }
    InUCarButton(
        text = stringResource(R.string.sw_article_new),
        onClick = { startArticleCreate(kind, editKind, editArticleId) },
        style = InUCarButtonStyle.Text,
        enabled = writable,
    )
}
