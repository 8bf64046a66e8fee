/*
 * Maps keyboard shortcuts to sidebar actions, splits the bottom tab bar's width among its tabs,
 * and turns reminder payloads into shell routes. The three functions share no state;
 * bottomTabWidths calls firstTabWidth once for each pair of side tabs.
 */
package ru.rennono.inucar.ui.shell

import android.view.KeyEvent

import ru.rennono.inucar.feature.tryon.tryOnCanonicalUuid
import ru.rennono.inucar.ui.design.InUCarLayout

// Only Shift, Alt, Sym, Function, Ctrl and Meta are matched; lock states are ignored.
fun sidebarShortcut(
    keyCode: Int,
    modifiers: Int,
): SidebarShortcut? = when (modifiers and 0x1100f) {
    // The masked modifiers must equal a listed value exactly, so adding Shift gives null. Ctrl+3
    // passes 3 (KEYCODE_3 minus KEYCODE_0) to AppTab.fromSidebarShortcut.
    KeyEvent.META_CTRL_ON, KeyEvent.META_META_ON -> if (keyCode == KeyEvent.KEYCODE_N) {
        SidebarShortcut.NewLook
    } else {
        AppTab.fromSidebarShortcut(keyCode - KeyEvent.KEYCODE_0)?.let(SidebarShortcut::Select)
    }
    KeyEvent.META_CTRL_ON or KeyEvent.META_META_ON,
    KeyEvent.META_CTRL_ON or KeyEvent.META_ALT_ON ->
        if (keyCode == KeyEvent.KEYCODE_S) SidebarShortcut.Toggle else null
    else -> null
}

/**
 * Expects at least five label widths, with index 2 as the middle tab; the middle width is capped
 * so that each of the four side tabs can still keep the minimum target.
 */
internal fun bottomTabWidths(totalWidth: Float, labelWidths: List<Float>): List<Float> {
    val minimum = InUCarLayout.minimumTarget.value
    val serviceWidth = maxOf(
        totalWidth / AppTab.entries.size,
        maxOf(InUCarLayout.tabShelfHeight.value, labelWidths[2]),
    ).coerceAtMost(totalWidth - minimum * 4f)
    val sideSlot = (totalWidth - serviceWidth) / 2f
    val firstSide = firstTabWidth(sideSlot, labelWidths[0], labelWidths[1], minimum)
    val secondSide = firstTabWidth(sideSlot, labelWidths[3], labelWidths[4], minimum)
    return listOf(
        firstSide,
        sideSlot - firstSide,
        serviceWidth,
        secondSide,
        sideSlot - secondSide,
    )
}

private fun firstTabWidth(sideSlot: Float, first: Float, second: Float, minimum: Float): Float {
    val firstLabel = first.coerceAtLeast(minimum)
    val secondLabel = second.coerceAtLeast(minimum)
    val labelTotal = firstLabel + secondLabel
    // When the labels fit, with a slot of 150, labels of 40 and 60 and a minimum of 48, the result
    // is 75. When they are too wide, with a slot of 100 and labels of 80 and 60, the result is
    // about 50.9 and 49.1.
    return if (labelTotal <= sideSlot) {
        (sideSlot / 2f).coerceIn(firstLabel, sideSlot - secondLabel)
    } else {
        // Shrink both labels proportionally above the minimum target to fit the slot.
        minimum + (firstLabel - minimum) * (sideSlot - minimum * 2f) /
            (labelTotal - minimum * 2f)
    }
}

internal fun reminderRoute(
    kind: String?,
    rawVehicleId: String?,
    rawRecordId: String? = null,
): ShellRoute? {
    // A malformed id makes the whole function return null, while a null id stays null in the
    // route.
    val vehicleId = rawVehicleId?.let { tryOnCanonicalUuid(it)?.toString() ?: return null }
    val recordId = rawRecordId?.let { tryOnCanonicalUuid(it)?.toString() ?: return null }
    return when (kind) {
        "Detailing" -> ShellRoute.OpenDetailing(vehicleId, recordId)
        "Service" -> ShellRoute.OpenServiceLog(vehicleId, recordId)
        "Policy" -> ShellRoute.Policy(vehicleId, recordId)
        else -> null
    }
}
