/*
 * Pairs a lead with whether it came from the remote inbox rather than local data.
 */
package ru.rennono.inucar.feature.studiowork

internal data class StudioFunnelRow(
    val lead: StudioLead,
    val incoming: Boolean,
)
