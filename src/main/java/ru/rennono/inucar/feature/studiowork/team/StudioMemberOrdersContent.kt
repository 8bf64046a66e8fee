/*
 * Renders the order at a list index through MemberOrder. It passes along the shared book and the
 * canAdvance flag, plus an advance action built for that one order, which joins haptic feedback to
 * the onAdvance callback.
 */
package ru.rennono.inucar.feature.studiowork.team

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.hapticfeedback.HapticFeedback
import ru.rennono.inucar.data.StudioMemberBook
import ru.rennono.inucar.data.StudioMemberOrder

class StudioMemberOrdersContent(
    private val items: List<StudioMemberOrder>,
    private val book: StudioMemberBook,
    private val canAdvance: Boolean,
    private val haptics: androidx.compose.ui.hapticfeedback.HapticFeedback,
    private val onAdvance: (StudioMemberOrder) -> Unit
) : @Composable LazyItemScope.(Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val memberOrder = items[i]

        MemberOrder(
            order = memberOrder,
            book = book,
            canAdvance = canAdvance,
            onAdvance = remember(haptics, onAdvance, memberOrder) {
                StudioMemberOrderAdvanceAction(
                    haptics = haptics,
                    onAdvance = onAdvance,
                    order = memberOrder
                )
            }
        )
    }
}
