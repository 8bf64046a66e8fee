/*
 * Wraps StudioHttp calls for one chat side: listing dialogs, paging a dialog's thread, sending
 * requests or messages, marking messages read, fetching photos and registering a Telegram
 * username. All calls go through get, post or http.bytes with the side's path prefix and headers.
 * Dialog-list, thread and read calls run inside readPage. readPage publishes each outcome to
 * listFailure or dialogFailures, clearing the entry on success or classifying the failure, and
 * then rethrows it. Ids that studioUuid rejects make the response fail with IOException.
 */
package ru.rennono.inucar.feature.studiowork.chat

import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.rennono.inucar.data.apiJson
import ru.rennono.inucar.feature.studiowork.settings.StudioHttp
import ru.rennono.inucar.feature.studiowork.settings.StudioHttpError
import ru.rennono.inucar.feature.studiowork.team.studioUuid

/** Chat endpoints for one side; tracks read failures for the dialog list and for each dialog. */
class StudioChatApi(
    private val http: StudioHttp,
    val side: StudioChatSide,
    membershipId: String? = null,
) {
    private val path = "chat/${side.route}"
    private val headers = if (side == StudioChatSide.Member)
        /**
         * The Member side needs a membershipId that studioUuid accepts, or construction throws
         * IllegalArgumentException.
         */
        mapOf("X-Studio-Chat-Membership" to requireNotNull(studioUuid(membershipId)))
    else
        emptyMap()
    private val failedList = MutableStateFlow<ChatReadFailure?>(null)
    /**
     * Keyed by the id exactly as passed to thread or read, so ids differing only in case get
     * separate entries.
     */
    private val failedDialogs = MutableStateFlow<Map<String, ChatReadFailure>>(emptyMap())
    val listFailure: StateFlow<ChatReadFailure?> = failedList.asStateFlow()
    val dialogFailures: StateFlow<Map<String, ChatReadFailure>> = failedDialogs.asStateFlow()

    suspend fun dialogs(before: String?): List<ChatSummary> = readPage({ failedList.value = it }) {
        // A missing or non-array "dialogs" field is treated as a failed read, so listFailure
        // becomes Error.
        val raw = get(path, before)["dialogs"] as? JsonArray ?: throw IOException()
        apiJson.decodeFromJsonElement(ListSerializer(ChatSummary.serializer()), raw).also {
            if (it.any { dialog -> studioUuid(dialog.id) == null }) throw IOException()
        }
    }

    suspend fun thread(id: String, before: String?): ChatThread = readPage({ updateDialogFailure(id, it) }) {
        apiJson.decodeFromJsonElement(ChatThread.serializer(), get(dialog(id), before)).also {
            // Rejects a thread whose summary belongs to another dialog; the comparison ignores
            // case.
            if (!it.summary.id.equals(id, ignoreCase = true)) throw IOException()
        }
    }

    private fun updateDialogFailure(id: String, failure: ChatReadFailure?) {
        // Success removes the entry instead of storing null, so the map holds only dialogs whose
        // last read failed.
        failedDialogs.update { dialogs -> if (failure == null) dialogs - id else dialogs + (id to failure) }
    }

    private suspend fun <T> readPage(
        update: (ChatReadFailure?) -> Unit,
        fetch: suspend () -> T,
    ): T {
        try {
            return fetch().also { update(null) }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            update(
                when {
                    isChatOffline(failure) -> ChatReadFailure.Offline
                    // For example, a 404 maps to Denied while a 500 falls through to Error.
                    failure is StudioHttpError && failure.status in setOf(403, 404) -> ChatReadFailure.Denied
                    else -> ChatReadFailure.Error
                },
            )
            throw failure
        }
    }

    /** A new request returns the ids sent back by the server; a message to a dialog returns that dialog's id. */
    suspend fun send(item: ChatOutgoing): List<String> {
        val allRequests = item.request
        if (allRequests != null) {
            // Only the Client side may open requests; otherwise this throws IllegalStateException.
            check(side == StudioChatSide.Client)
            val raw = post("$path/requests", allRequests.body())
            return apiJson.decodeFromJsonElement(
                ListSerializer(String.serializer()),
                raw["ids"] ?: throw IOException(),
            ).also { ids -> if (ids.isEmpty() || ids.any { studioUuid(it) == null }) throw IOException() }
        }
        // Without a request, the item must carry both dialogId and message.
        val dialogId = requireNotNull(item.dialogId)
        post("${dialog(dialogId)}/messages", requireNotNull(item.message).body())
        return listOf(dialogId)
    }

    suspend fun read(id: String, through: String) {
        // Shares the dialog's failure entry with thread, so a successful read clears an earlier
        // thread failure.
        readPage({ updateDialogFailure(id, it) }) {
            post("${dialog(id)}/read", buildJsonObject { put("through", requireNotNull(studioUuid(through))) })
        }
    }

    /**
     * Not wrapped in readPage, so photo failures never reach dialogFailures.
     */
    suspend fun photo(id: String, photo: String): ByteArray =
        http.bytes("${dialog(id)}/photos/${requireNotNull(studioUuid(photo))}", headers, 2 * 1024 * 1024)

    suspend fun telegram(nick: String) {
        check(side == StudioChatSide.Studio)
        post("$path/telegram", buildJsonObject { put("username", requireNotNull(chatTelegramNick(nick))) })
    }

    /**
     * An id rejected by studioUuid throws IllegalArgumentException before any request is made.
     */
    private fun dialog(id: String) = "$path/${requireNotNull(studioUuid(id))}"

    private suspend fun get(path: String, before: String?) =
        http.json(path, query = before?.let { mapOf("before" to it) } ?: emptyMap(), headers = headers)

    private suspend fun post(path: String, body: JsonObject) =
        http.json(path, method = "POST", body = body, headers = headers)
}
