/*
 * Supports a vehicle papers screen with predicates that decide whether an orders row or an
 * accident notice still matches the visible screen, plus shared header and card layouts. Each
 * predicate requires that no editor is open, that the route state equals the given route and that
 * the optional scope is current before it checks the loaded data.
 */
package ru.rennono.inucar.feature.papers.documents

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarCard
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarType
import ru.rennono.inucar.ui.wiring.WiringScope

private fun shelfCounterA(state: MutableIntState): Int = state.intValue

private fun shelfCounterB(state: MutableIntState): Int = state.intValue

internal fun shelfRowMatches(route: PaperRoute, visit: PapersVisit, scope: WiringScope?, row: OrdersRow, loadState: State<PapersLoad>, routeState: MutableState<PaperRoute>): Boolean {
    // The route must be a PaperRoute.Order whenever the book is read and has orders, or the cast
    // throws.
    val orders = ((loadState.value as? PapersLoad.Read)?.book?.let { book ->
        val records = book.orders
        if (records != null) {
            records.orderByKey((route as PaperRoute.Order).recordKey)
        } else {
            null
        }
    })
    // A null scope counts as current, and the row matches only when the record found by its key
    // carries the same document.
    return visit.editor == null && routeState.value == route && (scope == null || scope.isCurrent()) && orders != null && orders.document == row.document
}

internal fun shelfNoticeMatches(visit: PapersVisit, route: PaperRoute, scope: WiringScope?, routeState: MutableState<PaperRoute>, archiveState: State<AccidentArchiveLoad>, notice: AccidentNotice): Boolean =
        visit.editor == null && routeState.value == route && (scope == null || scope.isCurrent()) && (archiveState.value as? AccidentArchiveLoad.Read)?.let { read ->
            val notices = read.notices
            // A load that is not Read, or a null notices list, gives null, which the comparison
            // with true turns into false.
            notices?.any { it == notice }
        } == true

fun policyReminderShowsShelf(load: PapersLoad): Boolean {
    // Loading hides the shelf and Unreadable shows it; for example, a read book with no policy
    // shows it.
    when (load) {
        PapersLoad.Loading -> {
            return false
        }
        PapersLoad.Unreadable -> {
            return true
        }
        is PapersLoad.Read -> {
            return load.book.policy == null
        }
    }
}

@Composable
fun PapersHeader(@StringRes title: Int, @StringRes backLabel: Int, onBack: () -> Unit) {
    // Resolves the title resource and hands it to the String overload.
    PapersHeader(stringResource(title), backLabel, onBack)
}

@Composable
internal fun PapersHeader(text: String, @StringRes backLabel: Int, onBack: () -> Unit) {
    InUCarButton(stringResource(backLabel), onBack, style = InUCarButtonStyle.Text)
    // Heading semantics let accessibility services jump between screen titles.
    Text(text, Modifier.padding(bottom = InUCarSpacing.m).semantics { heading() }, style = InUCarType.title)
}

@Composable
fun PaperCard(content: @Composable ColumnScope.() -> Unit) {
    InUCarCard(Modifier.fillMaxWidth()) {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s), content = content)
    }
}
