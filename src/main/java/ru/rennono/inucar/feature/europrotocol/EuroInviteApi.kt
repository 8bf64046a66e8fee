/*
 * Posts one invite operation as JSON to an endpoint named after that operation, and turns the HTTP
 * status into parsed parts or a typed exception. perform builds the body from the invitation,
 * adding a sealed driver part only for Write. It checks size limits, then sends the call through
 * the client. Only Read expects a 200 body; every other operation expects 204 and gets empty
 * EuroParts.
 */
package ru.rennono.inucar.feature.europrotocol

import java.util.concurrent.TimeUnit
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Sends europrotocol invite operations to the backend and maps the response codes. */
class EuroInviteApi(private val client: OkHttpClient = defaultClient) {
    private companion object {
        /**
         * Limits each whole call to ten seconds and turns off redirects and connection retries, so
         * a call gets only its first response.
         */
        val defaultClient: OkHttpClient = OkHttpClient.Builder()
            .callTimeout(10, TimeUnit.SECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .retryOnConnectionFailure(false)
            .build()
    }

    @Serializable
    private data class Body(
        val id: String,
        val invite: String? = null,
        val part: String? = null,
    )

    @Throws(
        EuroInviteUnavailable::class,
        EuroInviteLimited::class,
        EuroInviteExpired::class
    )
    fun perform(
        operation: EuroOperation,
        invitation: EuroInvite,
        driver: EuroDriver? = null
    ): EuroParts {
        /**
         * The invite string is sent only for Create and Join; other operations send null.
         */
        val invite = invitation.invite.takeIf {
            operation == EuroOperation.Create || operation == EuroOperation.Join
        }
        val part = driver?.let { invitation.seal(it) }
        /**
         * A part must be present exactly when the operation is Write; otherwise
         * IllegalArgumentException is thrown before any request.
         */
        require((operation == EuroOperation.Write) == (part != null))
        val payload = euroJson.encodeToString(Body.serializer(), Body(invitation.id, invite, part))
        /**
         * Caps both the UTF-8 payload byte size and the part length; going over either throws
         * IllegalArgumentException.
         */
        require(payload.encodeToByteArray().size <= 33280 && (part?.length ?: 0) <= 32 * 1024)
        val request = Request.Builder()
            .url("https://app.example/api/ios/v1/europrotocol/${operation.name.lowercase()}")
            .header("Authorization", "Bearer ${invitation.credential}")
            .post(payload.toRequestBody("application/json".toMediaType()))
            .build()
        return client.newCall(request).execute().use { response ->
            when (response.code) {
                200 -> {
                    if (operation != EuroOperation.Read) throw EuroInviteUnavailable()
                    euroJson.decodeFromString<EuroParts>(checkNotNull(response.body).string())
                }

                204 -> if (operation == EuroOperation.Read) throw EuroInviteUnavailable()
                else EuroParts()

                404 -> throw EuroInviteExpired()
                429 -> throw EuroInviteLimited()
                else -> throw EuroInviteUnavailable()
            }
        }
    }
}
