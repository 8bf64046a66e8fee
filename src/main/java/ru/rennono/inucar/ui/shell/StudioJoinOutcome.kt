/*
 * Bundles a reconciled flag, two optional StudioMembership values and an optional exception.
 */
package ru.rennono.inucar.ui.shell

import ru.rennono.inucar.data.StudioMembership

internal data class StudioJoinOutcome(
    val reconciled: Boolean,
    val membership: StudioMembership?,
    val joined: StudioMembership?,
    val error: Exception?,
)
