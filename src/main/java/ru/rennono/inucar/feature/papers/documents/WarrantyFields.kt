/*
 * Renders the warranty section of a paper form and builds a warranty summary for an order row.
 * WarrantyFields writes every edit straight back to the PaperDraft properties it reads, and
 * warrantyDetail reads the row's details. Both use the shared month-term formatting, and
 * PaperChoice supplies the dropdown picker.
 */
package ru.rennono.inucar.feature.papers.documents

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle

/**
 * A null or unrecognized kind code falls back to the "other" label.
 */
fun warrantyKindLabel(kind: String?) = when (kind) {
    "film" -> R.string.papers_warranty_film
    "tint" -> R.string.papers_warranty_tint
    "ceramic" -> R.string.papers_warranty_ceramic
    else -> R.string.papers_warranty_other
}

/**
 * Zero gets the dedicated "none" string; any other count is passed both as the plural quantity and
 * as the format argument.
 */
@Composable
private fun warrantyTerm(months: Int): String =
    if (months == 0) stringResource(R.string.papers_warranty_none)
    else pluralStringResource(
        R.plurals.papers_warranty_months,
        months,
        months,
    )

@Composable
fun WarrantyFields(
    draft: PaperDraft,
) {
    PaperSection(R.string.papers_warranty_work)
    PaperChoice(
        R.string.papers_warranty_kind,
        draft.warrantyKind,
        warrantyKinds,
        { stringResource(warrantyKindLabel(it)) }) { draft.warrantyKind = it }
    // Text is cut to 500 characters on every change.
    PaperField(
        R.string.papers_warranty_covers,
        draft.covers,
        { draft.covers = it.take(500) },
        multiLine = true,
    )
    PaperDateField(
        R.string.papers_warranty_date,
        draft.date,
    ) { draft.date = it }
    // Merging the current value keeps a stored term that is not among the presets selectable, for
    // example 18 alongside 6, 12 and 24, and distinct avoids listing a preset twice.
    PaperChoice(
        R.string.papers_warranty,
        draft.warrantyMonths,
        (warrantyTerms + draft.warrantyMonths).distinct().sorted(),
        { warrantyTerm(it) },
    ) { draft.warrantyMonths = it }
    // Cut to 100 characters on every change.
    PaperField(
        R.string.papers_warranty_number,
        draft.number,
        { draft.number = it.take(100) },
    )
    Text(stringResource(R.string.papers_warranty_painted_part))
}

@Composable
fun warrantyDetail(row: OrdersRow): String? {
    // With no performed date there is no summary.
    val performed = row.details.dateAt("performedAt") ?: return null
    // A missing or non-numeric term counts as 0, and "300" clamps to 240.
    val months = row.details.textAt("warrantyMonths")?.toIntOrNull()
        ?.coerceIn(0, 240) ?: 0
    // If warrantyEnd gives no end date, only the start date is shown.
    val end = warrantyEnd(performed, months) ?: return stringResource(
        R.string.papers_warranty_no_term, performed.paperDate()
    )
    return stringResource(
        R.string.papers_warranty_term,
        performed.paperDate(),
        warrantyTerm(months),
        end.paperDate(),
    )
}

// Title with a text button showing the current value; tapping it opens a menu of the values.
@Composable
private fun <T> PaperChoice(
    title: Int,
    selected: T,
    values: List<T>,
    label: @Composable (T) -> String,
    change: (T) -> Unit,
) {
    var open by remember { mutableStateOf(false) }
    Text(stringResource(title))
    Box {
        InUCarButton(label(selected), { open = true }, style = InUCarButtonStyle.Text)
        DropdownMenu(open, { open = false }) {
            for (value in values) {
                DropdownMenuItem(
                    { Text(label(value)) },
                    {
                        // The menu closes before the choice is reported.
                        open = false
                        change(value)
                    },
                )
            }
        }
    }
}
