@file:JvmName("StudioFunnelInboxKt")

package ru.rennono.inucar.feature.studiowork

import java.util.concurrent.CancellationException

// Local leads plus inbox dialogs not yet known locally (ids compared case-insensitively), newest first.
internal fun studioFunnelRows(local: List<StudioLead>, inbox: List<StudioLead>): List<StudioFunnelRow> {
    val localIds = local.mapTo(mutableSetOf()) { it.id.lowercase() }
    // Keeps the first dialog for each case-insensitive id, in order of first appearance.
    val inboxUnique = buildSet {
        inbox.forEach { add(it.id.lowercase()) }
    }.mapNotNull { key -> inbox.firstOrNull { it.id.lowercase() == key } }
    // When an id exists in both, the local lead wins and the inbox copy is dropped.
    val fresh = inboxUnique.filterNot { it.id.lowercase() in localIds }
    return (local.map { StudioFunnelRow(it, false) } + fresh.map { StudioFunnelRow(it, true) })
        .sortedByDescending { it.lead.createdAt }
}

// A 404 clears the dialogs; other failures keep the previous ones and mark the inbox as failed.
internal suspend fun refreshStudioFunnelInbox(
    previous: StudioFunnelInbox,
    list: suspend () -> List<StudioLead>,
): StudioFunnelInbox = try {
    StudioFunnelInbox(list())
} catch (error: CancellationException) {
    // Rethrown so that cancellation is not recorded as a failed refresh.
    throw error
} catch (error: Exception) {
    when {
        // A 404 still sets failed to true, even though the list is emptied.
        error is StudioLinkFailure && error.status == 404 -> StudioFunnelInbox(failed = true)
        else -> previous.copy(failed = true)
    }
}
