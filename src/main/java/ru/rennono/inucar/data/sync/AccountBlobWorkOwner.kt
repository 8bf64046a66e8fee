/*
 * Keeps the latest blob work owner from session updates and cancels the previous owner's work once
 * it changes.
 */
package ru.rennono.inucar.data.sync

import ru.rennono.inucar.data.SessionState

internal class AccountBlobWorkOwner(private val cancel: (String) -> Unit) {
    private var owner: String? = null
    fun update(state: SessionState) {
        val previous = owner
        val next = blobWorkOwner(state, previous)
        owner = next
        // Nothing is cancelled on the first update or when only the letter case changes.
        if (previous != null && !previous.equals(next, ignoreCase = true)) cancel(previous)
    }
}
