/*
 * Shows a modal category chooser in which every ExpenseCategory value becomes a row with its
 * title, an optional hint and a radio mark, and the row equal to selected is marked. Tapping a row
 * reports that category through onSelect, while the Cancel button and a dismiss request both go to
 * onClose.
 */
package ru.rennono.inucar.feature.expenses

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle

/** Диалог выбора категории с пояснением для каждой и кнопкой «Отмена». */
@Composable
fun ExpenseCategoryPicker(
    selected: ExpenseCategory,
    onClose: () -> Unit,
    onSelect: (ExpenseCategory) -> Unit,
) {
    // Cancel sits in the confirmButton slot, so there is no separate confirm action, and choosing
    // happens only by tapping rows.
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            InUCarButton(
                text = stringResource(R.string.expenses_cancel),
                onClick = onClose,
                style = InUCarButtonStyle.Text,
            )
        },
        title = { Text(stringResource(R.string.expenses_category)) },
        text = {
            // Карточка на категорию: заголовок + пояснение и радиокнопка.
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // The RadioButton gets onClick = null, so taps go through the row modifier
                // instead. That row lambda is remembered per onSelect and category, so
                // recomposition reuses it. A category whose hintId() is null gets no supporting
                // line.
                ExpenseCategory.entries.forEach { category ->
                    ListItem(
                        headlineContent = { Text(stringResource(category.titleId())) },
                        supportingContent = category.hintId()?.let { hint -> { Text(stringResource(hint)) } },
                        leadingContent = { RadioButton(selected = selected == category, onClick = null) },
                        modifier = Modifier.expenseRadio(
                            selected = selected == category,
                            onClick = remember(onSelect, category) { { onSelect(category) } },
                        ),
                        colors = ListItemDefaults.colors(containerColor = MaterialTheme.colorScheme.surfaceContainerHigh),
                    )
                }
            }
        },
    )
}
