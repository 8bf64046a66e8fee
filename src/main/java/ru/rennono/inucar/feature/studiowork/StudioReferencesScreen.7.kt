/*
 * Renders the expense and income article lists of a studio book, with buttons to add, rename, move
 * or delete each article, and a dialog for entering an article name. When a default article is
 * absent from the book and not merely unreadable, it asks the workspace state to add the defaults,
 * but only while editing is allowed, the state is not busy and no notice is shown. The list and
 * the dialog share saveable state: newArticleKind opens the dialog, editedArticleId picks an
 * existing article or none for a new one, and categoryByName records whose category menu is open.
 * Every change goes through StudioWorkspaceState with a callback, and only a successful save
 * closes the dialog.
 */
package ru.rennono.inucar.feature.studiowork

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.Button
import androidx.compose.material3.Divider
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.time.YearMonth
import java.util.Locale
import ru.rennono.inucar.R

@Composable
private fun StudioArticlesContent(book: StudioBook, state: StudioWorkspaceState) {
    val context = LocalContext.current
    val defaults = remember(context) { studioDefaultArticles(context) }
    // Ids are lowercased with Locale.ROOT so the check is case-insensitive and does not depend on
    // the device locale.
    val articleIds = remember(book.articles) { book.articles.map { it.id.lowercase(Locale.ROOT) }.toSet() }
    val unreadable = state.current?.unreadableIds("articles") ?: emptySet()
    // A default article is missing when it is neither present nor merely unreadable in the current file.
    val needsDefaults = defaults.any { it.id.lowercase(Locale.ROOT) !in articleIds && it.id.lowercase(Locale.ROOT) !in unreadable }
    val canRestore = state.editable && !state.busy
    // Keyed on both flags, so the effect runs again when either changes; for example, when busy
    // clears, canRestore becomes true and the restore is tried again if defaults are still
    // missing.
    LaunchedEffect(needsDefaults, canRestore) {
        if (needsDefaults && canRestore && state.notice == null) state.ensureArticles(defaults)
    }
    var newArticleKind by rememberSaveable { mutableStateOf<String?>(null) }
    var editedArticleId by rememberSaveable { mutableStateOf<String?>(null) }
    var categoryByName by rememberSaveable { mutableStateOf<String?>(null) }
    val today = YearMonth.now()
    listOf(StudioArticleKind.expense, StudioArticleKind.income).forEach { kind ->
        StudioCard {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(stringResource(kind.titleRes()), style = MaterialTheme.typography.titleMedium)
                    Text(stringResource(kind.help()), color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // Clearing editedArticleId first makes the dialog treat this as a new article of
                // this kind.
                Button(enabled = canRestore, onClick = { editedArticleId = null; newArticleKind = kind.name }) { Text(stringResource(R.string.sw_add)) }
            }
            // Sorting by the lowercased name keeps "apple" and "Banana" in alphabetical order
            // regardless of case.
            val articles = book.articles.filter { it.kind == kind }.sortedBy { it.name.lowercase(Locale.ROOT) }
            if (articles.isEmpty()) Text(stringResource(R.string.sw_article_empty), color = MaterialTheme.colorScheme.error)
            articles.forEach { article ->
                Divider()
                Row(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(studioArticleDisplayName(article), style = MaterialTheme.typography.titleMedium)
                        Text("${stringResource(R.string.sw_rows)} ${article.operationCount} · ${article.totalMinor.studioMoney()}")
                    }
                    IconButton(onClick = {
                        editedArticleId = article.id
                        newArticleKind = kind.name
                    }) { Icon(Icons.Filled.Edit, stringResource(R.string.bcr_edit)) }
                    // Recomputed only when the book changes; the article's current default
                    // category is left out, so only other categories are offered as targets.
                    val categories = remember(book) {
                        studioArticleCategories(book, today).filter { it.id != article.defaultCategoryId }
                    }
                    // With exactly one other category, the button moves the article straight there
                    // without a menu; for example, with two categories where one is the default,
                    // the remaining one is used.
                    if (categories.size == 1) {
                        IconButton(
                            enabled = canRestore,
                            onClick = { state.moveArticle(article.id, categories.single().id) { } }
                        ) { Icon(Icons.Filled.SwapHoriz, stringResource(R.string.sw_restore)) }
                    } else {
                        // Each menu opens only when categoryByName equals its own article id, so
                        // at most one menu is open at a time.
                        IconButton(onClick = { categoryByName = article.id }) { Icon(Icons.Filled.SwapHoriz, stringResource(R.string.bcr_category)) }
                        DropdownMenu(expanded = categoryByName == article.id, onDismissRequest = { categoryByName = null }) {
                            categories.forEach { target ->
                                DropdownMenuItem(
                                    text = { Text(target.name) },
                                    enabled = canRestore,
                                    onClick = {
                                        categoryByName = null
                                        state.moveArticle(article.id, target.id) { }
                                    }
                                )
                            }
                        }
                    }
                    IconButton(
                        enabled = canRestore,
                        onClick = { state.removeArticle(article.id) { } }
                    ) { Icon(Icons.Filled.Delete, stringResource(R.string.sw_delete)) }
                }
            }
        }
    }

    val articleKind = newArticleKind
    if (articleKind != null) {
        // The match ignores case; when editedArticleId is null nothing matches and the dialog
        // works in new-article mode.
        val editing = book.articles.firstOrNull { it.id.equals(editedArticleId, ignoreCase = true) }
        // The id is kept across recompositions and configuration changes, so a new article keeps
        // the same generated id if saving is retried.
        val seed by rememberSaveable { mutableStateOf(editing?.id ?: studioID()) }
        val originalName = if (editing == null) "" else studioArticleDisplayName(editing)
        // Null means the user has not typed yet, so the field shows the original name; this state
        // and the seed are dropped when the dialog leaves composition, so reopening starts fresh.
        var name by rememberSaveable { mutableStateOf<String?>(null) }
        val nameValue = name ?: originalName
        StudioFormDialog(
            title = if (editing == null) R.string.sw_article_new else R.string.sw_article_name,
            saveEnabled = canRestore && nameValue.isNotBlank(),
            onDismiss = {
                if (!state.busy) {
                    // Dismissal is ignored while busy, so the dialog stays open during a pending
                    // save.
                    newArticleKind = null
                }
            },
            onSave = {
                state.saveArticle(
                    id = seed,
                    name = nameValue,
                    kind = if (editing == null) StudioArticleKind.valueOf(articleKind) else editing.kind,
                    categoryId = editing?.defaultCategoryId
                ) { result ->
                    when (result) {
                        StudioActionResult.Success -> {
                            newArticleKind = null
                        }
                        is StudioActionResult.BlockedByChain -> Unit
                    }
                }
            }
        ) {
            OutlinedTextField(
                value = nameValue,
                onValueChange = { name = it.take(120) },
                label = { Text(stringResource(R.string.sw_article_name)) },
                enabled = canRestore,
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
        }
    }
}
