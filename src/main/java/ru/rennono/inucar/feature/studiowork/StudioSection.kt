/*
 * Lists the studio work sections, each with a route string, title and icon resource ids, and an
 * optional summary string id. fromRoute finds a section by its route. access decides, from a
 * StudioTier, which StudioNavAccess value the section gets. Routes must stay distinct, since
 * fromRoute returns the first match.
 */
package ru.rennono.inucar.feature.studiowork

import ru.rennono.inucar.R

enum class StudioSection(
    val route: String,
    val title: Int,
    val icon: Int,
    val summary: Int? = null,
) {
    /**
     * Entries given no fourth argument keep summary null.
     */
    Home("home", R.string.sw_nav_home, R.drawable.ic_tab_studios),
    Orders("orders", R.string.sw_nav_orders, R.drawable.spravochniki_article_book),
    Booking("booking", R.string.sw_nav_booking, R.drawable.spravochniki_article_calendar),
    Finance("finance", R.string.sw_nav_finance, R.drawable.rashody_tax, R.string.sw_nav_finance_summary),
    Clients("clients", R.string.sw_nav_clients, R.drawable.ic_tab_profile),
    Cars("cars", R.string.sw_nav_cars, R.drawable.ic_vehicle),
    TryOn("try-on", R.string.sw_nav_try_on, R.drawable.ic_tab_try_on),
    Staff("staff", R.string.sw_nav_staff, R.drawable.ic_tab_profile, R.string.sw_nav_staff_summary),
    References("references", R.string.sw_nav_references, R.drawable.spravochniki_article_book),
    Warehouse("warehouse", R.string.sw_nav_warehouse, R.drawable.rashody_storage, R.string.sw_nav_warehouse_summary),
    Calls("calls", R.string.sw_nav_calls, android.R.drawable.ic_menu_call, R.string.sw_nav_calls_summary),
    Funnel("funnel", R.string.sw_nav_funnel, android.R.drawable.ic_menu_sort_by_size, R.string.sw_nav_funnel_summary),
    Communications(
        "communications",
        R.string.sw_nav_communications,
        android.R.drawable.ic_dialog_email,
        R.string.sw_nav_communications_summary,
    ),
    Certificates(
        "certificates",
        R.string.sw_nav_certificates,
        R.drawable.spravochniki_article_shield,
        R.string.sw_nav_certificates_summary,
    ),
    PublicProfile(
        "public-profile",
        R.string.sw_nav_public_profile,
        android.R.drawable.ic_dialog_map,
        R.string.sw_nav_public_profile_summary,
    ),
    Report("report", R.string.sw_nav_report, R.drawable.rashody_tax, R.string.sw_nav_report_summary),
    Settings("settings", R.string.sw_nav_settings, android.R.drawable.ic_menu_preferences),
    Recurring("recurring", R.string.sw_nav_recurring, R.drawable.spravochniki_article_calendar, R.string.sw_nav_recurring_summary),
    ;

    /**
     * Access depends on the tier's flags or on whether the tier equals StudioTier.Max; sections
     * not matched below are Open for every tier.
     */
    fun access(tier: StudioTier): StudioNavAccess = when (this) {
        Finance,
        Report,
        Recurring -> if (tier.finance) StudioNavAccess.Open else StudioNavAccess.Standard
        // Only StudioTier.Max opens these; any other tier, including one with finance set, gets
        // Max.
        Staff,
        Certificates,
        PublicProfile -> if (tier == StudioTier.Max) StudioNavAccess.Open else StudioNavAccess.Max
        // Unlike the sections above, Warehouse never becomes Open: the Max tier gets Addon and
        // every other tier gets Max.
        Warehouse -> if (tier == StudioTier.Max) StudioNavAccess.Addon else StudioNavAccess.Max
        Funnel -> if (tier.funnel) StudioNavAccess.Open else StudioNavAccess.Addon
        // Calls and Communications return Addon whatever the tier; the tier is not read.
        Calls,
        Communications -> StudioNavAccess.Addon
        else -> StudioNavAccess.Open
    }

    /**
     * fromRoute scans entries in declaration order, so a duplicated route would always resolve to
     * the earlier section.
     */
    companion object {
        /**
         * Находит раздел строго по route; null, если такого раздела нет.
         */
        fun fromRoute(route: String): StudioSection? = entries.firstOrNull { it.route == route }
    }
}
