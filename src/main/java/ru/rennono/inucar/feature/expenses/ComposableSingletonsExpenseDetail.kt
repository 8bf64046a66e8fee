/*
 * Holds fixed composable lambdas for the expense detail screen, each built from string resources.
 * They are top-level values, so each one is a single shared lambda instance rather than one
 * rebuilt per composition. Their ColumnScope or RowScope receivers mean they can only be passed to
 * column or row content slots.
 */
package ru.rennono.inucar.feature.expenses

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarState

/**
 * The heading and loading state stack inside the column in that order, and the message is only
 * resource text, with no progress value.
 */
@kotlin.jvm.JvmField
internal val receiptSavingContent: @Composable() ColumnScope.() -> Unit = { ExpenseHeading(text = stringResource(R.string.expenses_receipt)); InUCarState(kind = InUCarStateKind.Loading, message = stringResource(R.string.expenses_w4_saving)) }

/**
 * Only this text takes the palette's danger color; the done text keeps the default color.
 */
@kotlin.jvm.JvmField
internal val removeButtonContent: @Composable() RowScope.() -> Unit = { Text(text = stringResource(R.string.expenses_remove), color = InUCarPalette.danger) }

@kotlin.jvm.JvmField
internal val doneButtonContent: @Composable() RowScope.() -> Unit = { Text(text = stringResource(R.string.expenses_done)) }

@kotlin.jvm.JvmField
internal val fullLabel: @Composable() () -> Unit = { Text(text = stringResource(R.string.expenses_full)) }

@kotlin.jvm.JvmField
internal val noteLabel: @Composable() () -> Unit = { Text(text = stringResource(R.string.expenses_note)) }

@kotlin.jvm.JvmField
internal val oneOffLabel: @Composable() () -> Unit = { Text(text = stringResource(R.string.expenses_one_off_label)) }
