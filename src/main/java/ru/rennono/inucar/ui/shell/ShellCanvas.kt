package ru.rennono.inucar.ui.shell

import androidx.compose.ui.unit.Dp
import ru.rennono.inucar.ui.design.InUCarLayout

/** Shell canvas chosen from width breakpoints. */
enum class ShellCanvas {
    /** Narrow canvas; the only one without a sidebar. */
    Compact,
    /** Wide canvas with a sidebar. */
    Wide,
    /** Widest canvas with a sidebar. */
    Table;

    val usesSidebar: Boolean get() = this != Compact

    companion object {
        private const val TABLET_MIN_WIDTH_DP = 600

        /**
         * The checks run from the widest threshold down, so a width meeting both thresholds gives
         * Table.
         */
        fun forWindow(windowWidthDp: Dp, smallestDeviceWidthDp: Int): ShellCanvas = when {
            // Devices smaller than a tablet stay compact whatever the window width.
            smallestDeviceWidthDp < TABLET_MIN_WIDTH_DP -> Compact
            windowWidthDp >= InUCarLayout.tableThreshold -> Table
            windowWidthDp >= InUCarLayout.wideThreshold -> Wide
            else -> Compact
        }

        /** Detail canvas chosen from the pane width, not the window. */
        fun forDetail(widthDp: Dp): ShellCanvas = when {
            // Unlike [forWindow], there is no device-size guard here. Only the pane width decides.
            widthDp >= InUCarLayout.fieldTableThreshold -> Table
            widthDp >= InUCarLayout.fieldWideThreshold -> Wide
            else -> Compact
        }
    }
}
