package ru.rennono.inucar.ui.shell

/**
 * One of five top-level tabs. [popsOnReselection]:
 * revisiting [Service] or [Studios] pops the inner stack back to the tab root.
 */
enum class AppTab {
    /** Car service. */
    Service,

    /** Saved cars. */
    Garage,

    /** Try-on. */
    TryOn,

    /** Studios. */
    Studios,

    /** Profile and settings. */
    Profile;

    /** True for the two tabs that pop to root on reselection. */
    val popsOnReselection: Boolean
        get() = this == Service || this == Studios

    companion object {
        /** Digits map 1 service, 2 garage, 3 studios, 4 try-on, 5 profile. */
        fun fromSidebarShortcut(digit: Int): AppTab? = when (digit) {
            // Shortcut order differs from declaration order (3 is Studios, 4 is TryOn), so ordinal
            // + 1 won't work; other digits give null.
            1 -> Service
            2 -> Garage
            3 -> Studios
            4 -> TryOn
            5 -> Profile
            else -> null
        }
    }
}
