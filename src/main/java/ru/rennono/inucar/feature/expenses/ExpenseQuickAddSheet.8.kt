/*
 * Draws a four-row numeric keypad for quick expense entry by turning each character of a fixed
 * layout string into one key. Digit keys pass their character to onDigit, and the erase key calls
 * onErase. The bottom-left slot either toggles volume entry through onVolume or stays blank. All
 * keys share the enabled flag and an equal-width slot with a minimum touch height, which keeps the
 * grid aligned.
 */
package ru.rennono.inucar.feature.expenses

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarSpacing

// Numeric keypad: 'l' is the volume chip (only for fuel), 'x' erases, other keys are digits.
@Composable
internal fun ExpenseKeypad(field: EntryField, fuel: Boolean, volumeKey: Int, enabled: Boolean, onDigit: (Char) -> Unit, onErase: () -> Unit, onVolume: () -> Unit) {
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs)
    ) {
        // Each string is one row read left to right, so "l0x" puts the volume slot, zero and erase
        // in that order.
        val rows = listOf("123", "456", "789", "l0x")
        rows.forEach { row ->
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
                verticalAlignment = Alignment.Top
            ) {
                // Digit keys get a test tag built from their character, such as
                // "inucar-expense-key-7".
                row.forEach { key ->
                    val keyModifier = Modifier
                        .weight(1f)
                        .heightIn(min = InUCarLayout.minimumTarget)
                    // The fuel-checked 'l' branch must come before the plain 'l' branch, or the
                    // spacer would catch every 'l'.
                    when {
                        // The chip shows as selected only while the active field is
                        // EntryField.Liters, and volumeKey is the string resource id for its
                        // label.
                        key == 'l' && fuel -> {
                            val sheetDescription = stringResource(R.string.expenses_liters_voice)
                            // The label's own semantics are cleared, so screen readers announce
                            // only the description set on the chip.
                            FilterChip(
                                selected = field == EntryField.Liters,
                                onClick = onVolume,
                                label = { Text(stringResource(volumeKey), Modifier.clearAndSetSemantics { }) },
                                colors = expenseFilterChipColors(),
                                modifier = keyModifier.semantics { contentDescription = sheetDescription },
                                enabled = enabled
                            )
                        }
                        // Without fuel, a spacer of the same weight keeps zero and erase in their
                        // columns.
                        key == 'l' -> Spacer(keyModifier)
                        key == 'x' -> {
                            // The erase button shows only a glyph, so a content description gives
                            // it a readable name.
                            val eraseDescription = stringResource(R.string.expenses_erase)
                            InUCarButton(
                                "⌫",
                                onErase,
                                keyModifier.semantics { contentDescription = eraseDescription },
                                InUCarButtonStyle.Secondary,
                                enabled = enabled
                            )
                        }
                        else -> InUCarButton(key.toString(), { onDigit(key) }, keyModifier.testTag("inucar-expense-key-$key"), InUCarButtonStyle.Secondary, enabled = enabled)
                    }
                }
            }
        }
    }
}
