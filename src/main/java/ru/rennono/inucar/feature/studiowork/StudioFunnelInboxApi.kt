/*
 * Fetches the studio lead list with one authenticated GET through studioLinkCall, decodes the JSON
 * dialogs and maps each one to a StudioLead. Every token request and 401 refresh is wrapped so
 * that the owner is checked before and after the token is obtained. A final check then runs
 * whether the call succeeded or failed, so a change of owner surfaces as a CancellationException.
 */
package ru.rennono.inucar.feature.studiowork

import java.time.Instant
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.Serializable
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import ru.rennono.inucar.data.sync.recordIdFormat

internal class StudioFunnelInboxApi(
    private val accessToken: suspend () -> String?,
    private val client: OkHttpClient = defaultClient,
    private val url: HttpUrl =
            "https://crm.example/api/ios/v1/chat/studio".toHttpUrl(),
    internal val refreshAfter401: suspend (String?) -> String? = { null },
    private val isOwnerCurrent: () -> Boolean = { true },
) {
    suspend fun list(defaultName: String): List<StudioLead> = try {
        val text =
                studioLinkCall(
                        accessToken = { withCurrentOwner(accessToken) },
                        client = client,
                        method = "GET",
                        url = url,
                        refreshAfter401 = { rejected -> withCurrentOwner { refreshAfter401(rejected) } },
                )
        studioJson.decodeFromString<Reply>(
                text)
            .dialogs
            .map { dto ->
                require(dto.id.lowercase(Locale.ROOT).matches(recordIdFormat))
                StudioLead(
                    id = dto.id,
                    createdAt = Instant.parse(dto.createdAt),
                    name = dto.clientName ?: defaultName,
                    car = dto.vehicle,
                    source =
                            StudioLeadSource
                                .inucar,
                    stage = dto.stage,
                )
            }
    } finally {
        // Re-check the owner on both success and failure so a stale result never escapes.
        checkCurrentOwner()
    }

    @Serializable private data class Reply(val dialogs: List<Dialog>)
    @Serializable private data class Dialog(
            val id: String,
            val createdAt: String,
            val clientName: String? = null,
            val vehicle: String,
            val stage: StudioLeadStage,
    )
    // The token lambda may suspend, so the owner can change while it runs, which is why it is
    // checked on both sides.
    private suspend fun withCurrentOwner(token: suspend () -> String?): String? {
        checkCurrentOwner()
        return token().also { checkCurrentOwner() }
    }
    private suspend fun checkCurrentOwner() {
        coroutineContext.ensureActive()
        if (!isOwnerCurrent()) throw CancellationException("Studio owner changed")
    }

    private companion object {
        /**
         * Redirects are not followed, and each call is capped at 20 seconds overall.
         */
        val defaultClient =
                OkHttpClient.Builder()
                    .callTimeout(20, TimeUnit.SECONDS)
                    .followRedirects(false)
                    .followSslRedirects(false)
                    .build()
    }
}
