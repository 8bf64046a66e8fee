/*
 * Builds the body of the quick-add expense sheet as one composable pass that reads the current
 * draft from draftState and stacks five sections: an optional fine caption with a chip row, two
 * chip rows drawn by quickAddSheetLambda33_1 and quickAddSheetLambda33_2, an optional service
 * caption, and an optional row of amount chips. The fine section appears only for a Fine draft
 * with unlinked fines, the caption only when suggestsService accepts the draft's category and
 * place, and the amount row only when typicalAmounts returns values. Each click handler closes
 * over the shared states, the haptic feedback and the callback. It is kept across recompositions
 * until one of those, or the item it serves, changes. The work of a click lives in the
 * quickAddSheetLambda33_* helpers. Each optional section opens a replace group in both branches,
 * so every endReplaceGroup has a matching start whichever branch ran.
 */
package ru.rennono.inucar.feature.expenses

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowLayoutKt
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.ChipColors
import androidx.compose.material3.ChipElevation
import androidx.compose.material3.ChipKt
import androidx.compose.material3.SelectableChipColors
import androidx.compose.material3.TextKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.ComposableLambdaKt
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.res.StringResources_androidKt
import androidx.compose.ui.semantics.SemanticsModifierKt
import androidx.compose.ui.semantics.SemanticsPropertiesKt
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import java.time.Instant
import ru.rennono.inucar.ui.design.InUCarSpacing

// Sheet body: unlinked fine chips (for the fine category), the main chip row, an optional
// service hint, the secondary chip row and chips with typical amounts for the category.
private fun expenseQuickAddSheetLambda33(
    unlinkedFines: List<ExpenseFine>,
    recentExpenses: List<QuickExpense>,
    draftState: MutableState<QuickExpense>,
    selectedFineState: MutableState<String>,
    state2: MutableState<String>,
    feedback: HapticFeedback,
    function: (String) -> Unit,
    integer: Int?,
    capture: ExpenseReceiptCapture,
    flagA: Boolean,
    flagB: Boolean,
    spread: ExpenseSpread,
    flagC: Boolean,
    state3: MutableState<String>,
    list2: List<ExpenseFine>,
    state4: MutableState<Boolean>,
    composer: Composer,
    changedFlags: Int,
) {
    // Records source-position metadata for Compose tooling only; it does not change what is drawn.
    ComposerKt.sourceInformation(
        composer,
        "C231@11233L2553,231@11162L2624,273@13986L723,273@13915L794,283@14730L92:ExpenseQuickAddSheet.kt#333kps"
    )
    // The body runs only when the change bits demand it or skipping is not allowed; otherwise the
    // else branch skips to the group end and the previous output is kept as it was.
    if (composer.shouldExecute((changedFlags and 3) != 2, changedFlags and 1)) {
        // Tracing costs something only while a trace is in progress; this start is paired with the
        // traceEventEnd near the end of the body.
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(
                1204998144, changedFlags, -1,
                "ru.rennono.inucar.feature.expenses.ExpenseQuickAddSheet.<anonymous> (ExpenseQuickAddSheet.kt:206)"
            )
        }
        // Both conditions must hold, so a Fine draft with no unlinked fines shows nothing, and
        // other categories never show fines. The draft is read on each composition, so changing
        // the category adds or removes this section.
        if (quickAddSheetLambda1(draftState).category == ExpenseCategory.Fine && unlinkedFines.isNotEmpty()) {
            // The fine section has its own group key, so its slots can be inserted or dropped
            // without disturbing the rows below. The else branch opens an empty group under a
            // different key so the shared endReplaceGroup always closes something.
            composer.startReplaceGroup(763163816)
            ComposerKt.sourceInformation(composer, "207@9874L48,207@9861L62,208@10007L1136,208@9936L1207")
            ExpensePresentationKt.ExpenseQuiet(
                StringResources_androidKt.stringResource(
                    ru.rennono.inucar.R.string.expenses_unlinked_fines,
                    composer, 0
                ),
                composer, 0
            )
            // Chips wrap onto further lines when they do not fit, with InUCarSpacing.s between
            // neighbours.
            FlowLayoutKt.FlowRow(
                null,
                Arrangement.spacedBy(InUCarSpacing.s),
                null, null, 0, 0,
                ComposableLambdaKt.rememberComposableLambda(898522752, true, { rowScope: FlowRowScope, rowComposer: Composer, rowChangedArg: Int ->
                    val rowChanged = rowChangedArg
                    ComposerKt.sourceInformation(
                        rowComposer,
                        "C*210@10086L58,212@10210L25,222@10815L37,214@10335L424,223@10886L202,211@10165L946:ExpenseQuickAddSheet.kt#333kps"
                    )
                    // Applies the same skip check as the outer body, but to this row lambda's own
                    // change bits.
                    if (rowComposer.shouldExecute((rowChanged and 0x11) != 16, rowChanged and 1)) {
                        if (ComposerKt.isTraceInProgress()) {
                            ComposerKt.traceEventStart(
                                898522752, rowChanged, -1,
                                "ru.rennono.inucar.feature.expenses.ExpenseQuickAddSheet.<anonymous>.<anonymous> (ExpenseQuickAddSheet.kt:209)"
                            )
                        }
                        // Adds one chip per unlinked fine, in list order. Remembered values inside
                        // the loop are matched by position, which is why the click handler below
                        // is keyed on the fine itself: if the list shifts, a new fine at a
                        // position forces a new handler.
                        val iterator = unlinkedFines.iterator()
                        while (iterator.hasNext()) {
                            val noticeArgs = arrayOfNulls<Any>(1)
                            val fine = iterator.next()
                            val expensesFineNotice = ru.rennono.inucar.R.string.expenses_fine_notice
                            noticeArgs[0] = fine.number
                            // Fills the notice template with the fine number as its only argument.
                            // The result becomes the chip's content description, not its visible
                            // text.
                            val noticeLabel = StringResources_androidKt.stringResource(expensesFineNotice, noticeArgs, rowComposer, 0)
                            val colors: SelectableChipColors = ExpensePresentationKt.expenseFilterChipColors(rowComposer, 0)
                            // Selection is compared by number, so two fines that share a number
                            // would both show as selected.
                            val selected = quickAddSheetLambda7(selectedFineState) == fine.number
                            val modifier: Modifier = Modifier
                            ComposerKt.sourceInformationMarkerStart(
                                rowComposer, 191964069, "CC(remember):ExpenseQuickAddSheet.kt#9igjgp"
                            )
                            // Rebuilds the semantics lambda only when the label text changes;
                            // otherwise the stored lambda is reused, so the modifier stays equal
                            // between recompositions.
                            val labelChanged = rowComposer.changed(noticeLabel)
                            var rememberedSemantics = rowComposer.rememberedValue()
                            if (labelChanged || rememberedSemantics == Composer.Empty) {
                                rememberedSemantics = { semantics: SemanticsPropertyReceiver ->
                                    SemanticsPropertiesKt.setContentDescription(semantics, noticeLabel)
                                    Unit
                                }
                                rowComposer.updateRememberedValue(rememberedSemantics)
                            }
                            val semanticsBlock = rememberedSemantics as (SemanticsPropertyReceiver) -> Unit
                            ComposerKt.sourceInformationMarkerEnd(rowComposer)
                            // Screen readers announce the whole chip with the full notice label.
                            // The inner text clears its own semantics below, so the shortened
                            // number is not read a second time.
                            val chipModifier = SemanticsModifierKt.semantics(modifier, false, semanticsBlock)
                            ComposerKt.sourceInformationMarkerStart(
                                rowComposer, 191949096, "CC(remember):ExpenseQuickAddSheet.kt#9igjgp"
                            )
                            // The checks are joined with or rather than ||, so every changed()
                            // call runs on every pass. Each call reads and updates its own slot,
                            // and short-circuiting would shift the slots that later calls read.
                            val clickInvalid = rowComposer.changed(selectedFineState) or rowComposer.changed(fine) or
                                    rowComposer.changed(state2) or rowComposer.changedInstance(feedback) or
                                    rowComposer.changed(draftState) or rowComposer.changed(function)
                            var rememberedClick = rowComposer.rememberedValue()
                            // Composer.Empty means nothing has been stored at this position yet,
                            // as on the first composition.
                            if (clickInvalid || rememberedClick == Composer.Empty) {
                                // The handler only forwards the fine and the shared states to
                                // quickAddSheetLambda33_0_1_0, so any state values are read at
                                // click time and not when the chip was composed.
                                val newClick: () -> Unit = {
                                    quickAddSheetLambda33_0_1_0(fine, selectedFineState, state2, feedback, function, draftState)
                                }
                                rowComposer.updateRememberedValue(newClick)
                                rememberedClick = newClick
                            }
                            val onClick = rememberedClick as () -> Unit
                            ComposerKt.sourceInformationMarkerEnd(rowComposer)
                            // Passes the shared filter-chip colors and the semantics modifier to
                            // the chip, which draws the shortened number as its label.
                            ChipKt.FilterChip(
                                selected, onClick,
                                ComposableLambdaKt.rememberComposableLambda(-625244971, true, { chipComposer: Composer, chipChangedArg: Int ->
                                    val chipChanged = chipChangedArg
                                    ComposerKt.sourceInformation(
                                        chipComposer,
                                        "C225@11059L2,224@10916L146:ExpenseQuickAddSheet.kt#333kps"
                                    )
                                    if (chipComposer.shouldExecute((chipChanged and 3) != 2, chipChanged and 1)) {
                                        if (ComposerKt.isTraceInProgress()) {
                                            ComposerKt.traceEventStart(
                                                -625244971, chipChanged, -1,
                                                "ru.rennono.inucar.feature.expenses.ExpenseQuickAddSheet.<anonymous>.<anonymous>.<anonymous> (ExpenseQuickAddSheet.kt:224)"
                                            )
                                        }
                                        // Long fine numbers are shown by their last six characters only.
                                        val shortNumber = if (fine.number.length > 8)
                                            "…" + fine.number.takeLast(6) else fine.number
                                        val labelModifier: Modifier = Modifier
                                        ComposerKt.sourceInformationMarkerStart(
                                            chipComposer, 435009847, "CC(remember):ExpenseQuickAddSheet.kt#9igjgp"
                                        )
                                        var rememberedClear = chipComposer.rememberedValue()
                                        if (rememberedClear == Composer.Empty) {
                                            // An empty clearAndSetSemantics block removes the
                                            // text's own semantics and adds none. It has no keys,
                                            // so it is created once and kept.
                                            rememberedClear = { clearAndSetSemantics: SemanticsPropertyReceiver -> Unit }
                                            chipComposer.updateRememberedValue(rememberedClear)
                                        }
                                        val clearBlock = rememberedClear as (SemanticsPropertyReceiver) -> Unit
                                        ComposerKt.sourceInformationMarkerEnd(chipComposer)
                                        // A 12-character number is drawn as an ellipsis plus its
                                        // last six characters. A number of up to eight characters
                                        // is drawn unchanged.
                                        TextKt.Text_Nvy7gAk(
                                            shortNumber,
                                            SemanticsModifierKt.clearAndSetSemantics(labelModifier, clearBlock),
                                            0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0,
                                            null, null, chipComposer, 0, 0, 262140
                                        )
                                        if (ComposerKt.isTraceInProgress()) {
                                            ComposerKt.traceEventEnd()
                                        }
                                    } else {
                                        // When skipped, the chip keeps its previously composed
                                        // label.
                                        chipComposer.skipToGroupEnd()
                                    }
                                    Unit
                                }, rowComposer, 54),
                                chipModifier, false, null, null, null, colors, null, null, null, rowComposer,
                                384, 0, 3824
                            )
                        }
                        if (ComposerKt.isTraceInProgress()) {
                            ComposerKt.traceEventEnd()
                        }
                    } else {
                        rowComposer.skipToGroupEnd()
                    }
                    Unit
                }, composer, 54),
                composer, 1572912, 61
            )
        } else {
            // An empty replace group keeps the group structure balanced when the fine section is
            // hidden.
            composer.startReplaceGroup(753354114)
        }
        // Closes whichever replace group the branch above opened.
        composer.endReplaceGroup()
        // The main chip row is always present. All of its content and clicks come from
        // quickAddSheetLambda33_1, which receives the flags, capture, spread and integer unchanged
        // along with the row scope and composer.
        FlowLayoutKt.FlowRow(
            null,
            Arrangement.spacedBy(InUCarSpacing.s),
            null, null, 0, 0,
            ComposableLambdaKt.rememberComposableLambda(1889051365, true, { rowScope: FlowRowScope, rowComposer: Composer, rowChanged: Int ->
                quickAddSheetLambda33_1(
                    feedback, draftState, integer, function, state2, capture, flagA, flagB, spread, flagC, recentExpenses, state3,
                    rowScope, rowComposer, rowChanged
                )
            }, composer, 54),
            composer, 1572912, 61
        )
        // The draft is read twice, once for the category and once for the place. The caption
        // depends only on what suggestsService returns for that pair.
        if (ExpenseSuggestionsKt.suggestsService(quickAddSheetLambda1(draftState).category, quickAddSheetLambda1(draftState).place)) {
            composer.startReplaceGroup(-1637823107)
            ComposerKt.sourceInformation(composer, "272@13858L47,272@13845L61")
            ExpensePresentationKt.ExpenseQuiet(
                StringResources_androidKt.stringResource(
                    ru.rennono.inucar.R.string.expenses_service_nudge,
                    composer, 0
                ),
                composer, 0
            )
        } else {
            composer.startReplaceGroup(753354114)
        }
        composer.endReplaceGroup()
        // The secondary row is always present and drawn by quickAddSheetLambda33_2. It receives
        // list2 rather than unlinkedFines, together with state4 and the selected-fine state.
        FlowLayoutKt.FlowRow(
            null,
            Arrangement.spacedBy(InUCarSpacing.s),
            null, null, 0, 0,
            ComposableLambdaKt.rememberComposableLambda(387492188, true, { rowScope: FlowRowScope, rowComposer: Composer, rowChanged: Int ->
                quickAddSheetLambda33_2(
                    list2, draftState, feedback, selectedFineState, recentExpenses, state2, state4, rowScope, rowComposer, rowChanged
                )
            }, composer, 54),
            composer, 1572912, 61
        )
        // The category is read once here so that its ordinal can serve as a key for the remembered
        // amounts.
        val category = quickAddSheetLambda1(draftState).category
        ComposerKt.sourceInformationMarkerStart(composer, -1637794756, "CC(remember):ExpenseQuickAddSheet.kt#9igjgp")
        // The amounts are recomputed only when recentExpenses or the category changes. For
        // example, moving the draft from one category to another changes the ordinal and
        // recomputes them, while edits to other draft fields reuse the stored list.
        val listChanged = composer.changed(recentExpenses)
        val amountsInvalid = composer.changed(category.ordinal) or listChanged
        var rememberedAmounts = composer.rememberedValue()
        if (amountsInvalid || rememberedAmounts == Composer.Empty) {
            val currentCategory = quickAddSheetLambda1(draftState).category
            // The reference time is taken only when the list is recomputed, so later
            // recompositions keep using the moment of the last key change.
            val now = Instant.now()
            rememberedAmounts = ExpenseSuggestionsKt.typicalAmounts(recentExpenses, currentCategory, now)
            composer.updateRememberedValue(rememberedAmounts)
        }
        // On reuse, the stored value is the list typicalAmounts returned earlier, cast back to its
        // type.
        val amounts = rememberedAmounts as List<Long>
        ComposerKt.sourceInformationMarkerEnd(composer)
        // An empty amount list produces no row, only the empty replace group.
        if (amounts.isNotEmpty()) {
            composer.startReplaceGroup(-1637790136)
            ComposerKt.sourceInformation(composer, "284@14926L641,284@14855L712")
            FlowLayoutKt.FlowRow(
                null,
                Arrangement.spacedBy(InUCarSpacing.s),
                null, null, 0, 0,
                ComposableLambdaKt.rememberComposableLambda(1135439864, true, { rowScope: FlowRowScope, rowComposer: Composer, rowChangedArg: Int ->
                    val rowChanged = rowChangedArg
                    ComposerKt.sourceInformation(
                        rowComposer,
                        "C*286@15005L14,287@15054L54,291@15427L36,288@15146L249,292@15493L49,288@15125L418:ExpenseQuickAddSheet.kt#333kps"
                    )
                    if (rowComposer.shouldExecute((rowChanged and 0x11) != 16, rowChanged and 1)) {
                        if (ComposerKt.isTraceInProgress()) {
                            ComposerKt.traceEventStart(
                                1135439864, rowChanged, -1,
                                "ru.rennono.inucar.feature.expenses.ExpenseQuickAddSheet.<anonymous>.<anonymous> (ExpenseQuickAddSheet.kt:285)"
                            )
                        }
                        val iterator = amounts.iterator()
                        while (iterator.hasNext()) {
                            val labelArgs = arrayOfNulls<Any>(1)
                            // The element is read through the list's iterator and converted to a
                            // Long so it can go to the rubles formatter and the click handler.
                            val amount = iterator.next().toLong()
                            // The formatted ruble text serves both as the visible chip label and
                            // as the argument of the description template.
                            val amountText = ExpenseMoney.rubles(amount, rowComposer, 48)
                            labelArgs[0] = amountText
                            // Inserts the formatted amount into the use-amount template. The
                            // result is announced as the chip's content description.
                            val useAmountLabel = StringResources_androidKt.stringResource(
                                ru.rennono.inucar.R.string.expenses_w4_use_amount,
                                labelArgs, rowComposer, 0
                            )
                            val modifier: Modifier = Modifier
                            ComposerKt.sourceInformationMarkerStart(
                                rowComposer, 236032188, "CC(remember):ExpenseQuickAddSheet.kt#9igjgp"
                            )
                            // As in the fine chips, the semantics lambda is replaced only when the
                            // description text changes.
                            val labelChanged = rowComposer.changed(useAmountLabel)
                            var rememberedSemantics = rowComposer.rememberedValue()
                            if (labelChanged || rememberedSemantics == Composer.Empty) {
                                rememberedSemantics = { semantics: SemanticsPropertyReceiver ->
                                    SemanticsPropertiesKt.setContentDescription(semantics, useAmountLabel)
                                    Unit
                                }
                                rowComposer.updateRememberedValue(rememberedSemantics)
                            }
                            val semanticsBlock = rememberedSemantics as (SemanticsPropertyReceiver) -> Unit
                            ComposerKt.sourceInformationMarkerEnd(rowComposer)
                            val chipModifier = SemanticsModifierKt.semantics(modifier, false, semanticsBlock)
                            ComposerKt.sourceInformationMarkerStart(
                                rowComposer, 236023409, "CC(remember):ExpenseQuickAddSheet.kt#9igjgp"
                            )
                            // Keyed on the amount at this position as well as the shared states,
                            // so a different amount list yields handlers bound to the new values.
                            val clickInvalid = rowComposer.changed(draftState) or rowComposer.changed(amount) or
                                    rowComposer.changed(state2) or rowComposer.changedInstance(feedback) or
                                    rowComposer.changed(function)
                            var rememberedClick = rowComposer.rememberedValue()
                            if (clickInvalid || rememberedClick == Composer.Empty) {
                                // The handler forwards the amount, the callback, the draft state,
                                // state2 and the haptic feedback to quickAddSheetLambda33_4_1_0
                                // when the chip is tapped.
                                rememberedClick = { quickAddSheetLambda33_4_1_0(amount, function, draftState, state2, feedback) }
                                rowComposer.updateRememberedValue(rememberedClick)
                            }
                            val onClick = rememberedClick as () -> Unit
                            ComposerKt.sourceInformationMarkerEnd(rowComposer)
                            // An assist chip has no selected state, so tapping one applies its
                            // amount without marking it as chosen in this row.
                            ChipKt.AssistChip(
                                onClick,
                                ComposableLambdaKt.rememberComposableLambda(1224419709, true, { chipComposer: Composer, chipChangedArg: Int ->
                                    val chipChanged = chipChangedArg
                                    ComposerKt.sourceInformation(
                                        chipComposer,
                                        "C292@15537L2,292@15495L45:ExpenseQuickAddSheet.kt#333kps"
                                    )
                                    if (chipComposer.shouldExecute((chipChanged and 3) != 2, chipChanged and 1)) {
                                        if (ComposerKt.isTraceInProgress()) {
                                            ComposerKt.traceEventStart(
                                                1224419709, chipChanged, -1,
                                                "ru.rennono.inucar.feature.expenses.ExpenseQuickAddSheet.<anonymous>.<anonymous>.<anonymous> (ExpenseQuickAddSheet.kt:292)"
                                            )
                                        }
                                        val labelModifier: Modifier = Modifier
                                        ComposerKt.sourceInformationMarkerStart(
                                            chipComposer, -153697345, "CC(remember):ExpenseQuickAddSheet.kt#9igjgp"
                                        )
                                        var rememberedClear = chipComposer.rememberedValue()
                                        if (rememberedClear == Composer.Empty) {
                                            rememberedClear = { clearAndSetSemantics: SemanticsPropertyReceiver -> Unit }
                                            chipComposer.updateRememberedValue(rememberedClear)
                                        }
                                        val clearBlock = rememberedClear as (SemanticsPropertyReceiver) -> Unit
                                        ComposerKt.sourceInformationMarkerEnd(chipComposer)
                                        // Shows the formatted amount with its own semantics
                                        // cleared, so accessibility reads only the chip's
                                        // description.
                                        TextKt.Text_Nvy7gAk(
                                            amountText,
                                            SemanticsModifierKt.clearAndSetSemantics(labelModifier, clearBlock),
                                            0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0,
                                            null, null, chipComposer, 0, 0, 262140
                                        )
                                        if (ComposerKt.isTraceInProgress()) {
                                            ComposerKt.traceEventEnd()
                                        }
                                    } else {
                                        // When skipped, the chip keeps its previously composed
                                        // amount text.
                                        chipComposer.skipToGroupEnd()
                                    }
                                    Unit
                                }, rowComposer, 54),
                                chipModifier, false, null, null, null as Shape?, null as ChipColors?,
                                null as ChipElevation?, null as BorderStroke?,
                                null as MutableInteractionSource?, rowComposer, 48, 0, 2040
                            )
                        }
                        if (ComposerKt.isTraceInProgress()) {
                            ComposerKt.traceEventEnd()
                        }
                    } else {
                        rowComposer.skipToGroupEnd()
                    }
                    Unit
                }, composer, 54),
                composer, 1572912, 61
            )
        } else {
            composer.startReplaceGroup(753354114)
        }
        // Closes the amount row's group, or the empty group when no amounts were found.
        composer.endReplaceGroup()
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd()
        }
    } else {
        // Reached when the change bits allow skipping; the whole sheet body keeps its earlier
        // composition.
        composer.skipToGroupEnd()
    }
}
