/*
 * A chip shows the current fuel grade and opens a dropdown of every FuelGrade entry, with an
 * optional clear item first. Picking an item reports it through onSet and closes the menu. The
 * grade itself is owned by the caller and comes back in as grade; only the menu's open flag is
 * held here.
 */
package ru.rennono.inucar.feature.expenses

import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.AssistChip
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import ru.rennono.inucar.R

@Composable
fun ExpenseGradeMenu(
    grade: FuelGrade?,
    allowClear: Boolean,
    onSet: (FuelGrade?) -> Unit,
) {
    // rememberSaveable keeps the menu open or closed across configuration changes such as
    // rotation.
    var expanded by rememberSaveable { mutableStateOf(false) }
    val haptic = LocalHapticFeedback.current
    Box {
        val label = stringResource(R.string.expenses_grade)
        // With no grade, the chip shows the field label itself as a placeholder.
        val title = grade?.let { stringResource(it.titleId()) } ?: label
        // With no grade, the spoken value is the not-selected text rather than the fallback title,
        // so the announcement is the label plus not selected instead of the label twice.
        val value = title.takeIf { grade != null } ?: stringResource(R.string.expenses_not_selected)
        val voiceDescription = stringResource(R.string.expenses_field_voice, label, value)
        AssistChip(
            onClick = { expanded = true },
            // Описание для озвучки задаёт сам чип, текст внутри скрыт от семантики.
            label = { Text(title, modifier = Modifier.clearAndSetSemantics { }) },
            modifier = Modifier.semantics { contentDescription = voiceDescription },
        )
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Пункт сброса выбора — только если очистка поля разрешена.
            if (allowClear) {
                DropdownMenuItem(
                    text = { ClearGradeItemLabel() },
                    onClick = {
                        if (grade != null) {
                            // The tick fires only when an existing grade is cleared; clearing an
                            // empty field still calls onSet(null), but silently.
                            haptic.performHapticFeedback(HapticFeedbackType.SegmentTick)
                        }
                        onSet(null)
                        expanded = false
                    },
                )
            }
            // Menu order follows the declaration order of FuelGrade.entries.
            FuelGrade.entries.forEach { option ->
                DropdownMenuItem(
                    text = { Text(stringResource(option.titleId())) },
                    onClick = {
                        if (grade != option) {
                            // Re-picking the already selected grade calls onSet again but gives no
                            // haptic tick.
                            haptic.performHapticFeedback(HapticFeedbackType.SegmentTick)
                        }
                        onSet(option)
                        expanded = false
                    },
                    leadingIcon = if (grade == option) {
                        { Icon(Icons.Default.Check, contentDescription = null) }
                    } else {
                        // Only the selected option gets the check mark, so with grade null no row
                        // is marked.
                        null
                    },
                )
            }
        }
    }
}

@Composable
private fun ClearGradeItemLabel() {
    Text(stringResource(R.string.expenses_not_selected))
}
