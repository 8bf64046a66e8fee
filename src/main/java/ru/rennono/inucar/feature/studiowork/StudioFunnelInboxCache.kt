/*
 * Stores funnel inbox dialogs as a JSON list in a per-account file under filesDir. The folder name
 * is the first 16 characters of sha256Hex(accountID). read returns null on any exception, such as
 * a missing or malformed file, and a successful read always has failed set to false.
 */
package ru.rennono.inucar.feature.studiowork

import java.io.File

import kotlinx.serialization.builtins.ListSerializer

internal class StudioFunnelInboxCache(
    filesDir: File,
    accountID: String,
) {
    private val file = File(filesDir, "Studio/${sha256Hex(accountID).take(16)}/funnel-inbox.json")

    fun read(): StudioFunnelInbox? = runCatching {
        StudioFunnelInbox(
            dialogs = studioJson.decodeFromString(ListSerializer(StudioLead.serializer()), file.readText()),
        )
    }.getOrNull()

    fun write(dialogs: List<StudioLead>) {
        atomicWrite(
            file,
            studioJson.encodeToString(ListSerializer(StudioLead.serializer()), dialogs).encodeToByteArray(),
        )
    }
}
