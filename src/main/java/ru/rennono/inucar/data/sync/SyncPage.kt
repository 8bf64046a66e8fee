/*
 * Holds one sync page and checks against the caller's cursor that record sequences strictly
 * increase and that nextSince equals the last one.
 */
package ru.rennono.inucar.data.sync

import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable

@Serializable
data class SyncPage(
    val items: List<SyncRecord>,
    val nextSince: String,
    val hasMore: Boolean,
) {
    fun validate(since: String) {
        var previous = since.cursorNumber()
        items.forEach { record ->
            val current = record.seq.orEmpty().cursorNumber()
            if (current <= previous) {
                throw SerializationException("Sync sequence is not increasing")
            }
            previous = current
        }
        // An empty page that claims more data is rejected, because nextSince would then have to
        // equal since and the cursor would never advance.
        if (nextSince.cursorNumber() != previous || items.isEmpty() && hasMore) {
            throw SerializationException("Invalid sync page cursor")
        }
    }
}
