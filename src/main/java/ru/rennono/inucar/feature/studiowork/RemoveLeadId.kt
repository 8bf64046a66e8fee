/*
 * Returns the id of a StudioLead, typed as that property declares.
 */
package ru.rennono.inucar.feature.studiowork

internal object RemoveLeadId {
    operator fun invoke(lead: StudioLead) = lead.id
}
