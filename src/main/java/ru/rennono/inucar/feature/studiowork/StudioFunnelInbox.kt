/*
 * Inbox dialogs plus a flag set when the latest refresh failed.
 */
package ru.rennono.inucar.feature.studiowork

data class StudioFunnelInbox(
    val dialogs: List<StudioLead> = emptyList(),
    val failed: Boolean = false,
)
