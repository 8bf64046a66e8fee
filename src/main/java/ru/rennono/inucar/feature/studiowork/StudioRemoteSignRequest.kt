package ru.rennono.inucar.feature.studiowork

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * url still takes part in serialization, equals and copy; only signLink and toString hide it, so a
 * logged request shows its status alone.
 */
@Serializable
data class StudioRemoteSignRequest(
    val id: String,
    val status: String,
    /** Ссылка подписи; наружу отдаётся только через [signLink]. */
    private val url: String? = null,
    @Serializable(with = StudioInstantSerializer::class) val expiresAt: Instant,
    @Serializable(with = StudioInstantSerializer::class) val signedAt: Instant? = null,
    val signerName: String? = null,
    val documentSha256: String? = null,
) {
    /**
     * Ссылка возвращается только для запроса в статусе "pending" и только если это ссылка подписи Studio.
     */
    val signLink: String?
        get() = url?.takeIf { status == "pending" && isStudioSignLink(it) }

    // В строку попадает только статус, ссылка и прочие поля не выводятся.
    override fun toString() = "StudioRemoteSignRequest(status=$status)"
}
