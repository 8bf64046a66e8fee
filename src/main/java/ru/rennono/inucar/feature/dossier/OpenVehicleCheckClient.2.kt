/*
 * Sends authenticated JSON requests for vehicle checks, check consent, history, legacy reports and
 * balance, and decodes each response body into a reply type. Every public method builds a path
 * relative to BASE and, where needed, a body, then calls exchange. exchange gets a bearer token
 * through the injected authorized wrapper and sends the request with the injected send function.
 * Only start passes an isCurrent check, which runs inside the token callback, so a stale target
 * throws CancellationException before any request is built.
 */
package ru.rennono.inucar.feature.dossier

import java.util.UUID
import java.util.concurrent.CancellationException

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

import ru.rennono.inucar.data.ApiFailure
import ru.rennono.inucar.data.apiJson
import ru.rennono.inucar.feature.garage.GarageHttp
import ru.rennono.inucar.feature.garage.GarageResponse

/** Client for the Open Vehicle Check endpoints. */
class OpenVehicleCheckClient(
    private val send: suspend (Request) -> GarageResponse = http::exchange,
    private val authorized: suspend (suspend (String) -> String) -> String,
) {
    suspend fun start(
        target: CheckTarget,
        purpose: CheckPurpose,
        consentVersion: String,
        vehicle: CheckVehicleDetails,
        isCurrent: suspend () -> Boolean,
    ): CheckReply {
        val body = checkRequest(target, purpose, consentVersion, vehicle)
            .toRequestBody(JSON)
        return decodeCheckReply(
            exchange(PATH, "POST", body, isCurrent),
        )
    }

    suspend fun readConsent(): VehicleCheckConsent? =
        decodeVehicleCheckConsent(exchange("$PATH/consent"))

    suspend fun changeConsent(accepted: Boolean): VehicleCheckConsent? {
        // Accepting sends PUT with a consent body; revoking sends DELETE with no body.
        val body = if (accepted) {
            vehicleCheckConsentBody().toRequestBody(JSON)
        } else {
            null
        }
        val method = if (accepted) "PUT" else "DELETE"
        return decodeVehicleCheckConsent(exchange("$PATH/consent", method, body))
    }

    suspend fun read(id: String): CheckReply {
        // UUID.fromString throws on a malformed id before any request is made, and the path uses
        // the UUID's lowercase canonical form.
        val canonical = UUID.fromString(id)
        return decodeCheckReply(exchange("$PATH/$canonical"))
    }

    suspend fun remove(id: String): CheckReply {
        val canonical = UUID.fromString(id)
        return decodeCheckReply(exchange("$PATH/$canonical", method = "DELETE"))
    }

    /** Loads a page of the check history; [cursor] is sent as a query parameter when given. */
    suspend fun history(cursor: String? = null): CheckPage {
        // The full URL is built so HttpUrl percent-encodes the cursor, then BASE is stripped
        // because exchange prepends it again; cursor "a b" becomes
        // "open-vehicle-check?cursor=a%20b".
        val url = "$BASE$PATH".toHttpUrl().newBuilder()
            .apply { if (cursor != null) addQueryParameter("cursor", cursor) }
            .build()
        return apiJson.decodeFromString<CheckPage>(
            exchange(url.toString().removePrefix(BASE)),
        )
    }

    suspend fun previousReports(): List<LegacyReport> =
        decodeLegacyReports(exchange("vehicle-report/history"))

    /** Reads the remaining check balance from the wallet endpoint. */
    suspend fun availableTryons(): Int? =
        decodeCheckBalance(exchange("wallet"))

    private suspend fun exchange(
        path: String,
        method: String = "GET",
        body: okhttp3.RequestBody? = null,
        isCurrent: suspend () -> Boolean = { true },
    ): String = authorized { token ->
        if (!isCurrent()) throw CancellationException("Check target changed")
        // The path is joined to BASE by plain concatenation, and BASE ends with a slash, so paths
        // must not start with one.
        val request = Request.Builder().url(BASE + path)
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/json")
            .method(method, body)
            .build()
        val response = send(request)
        when {
            // Only start matches this case; a 403 from any other call becomes ApiFailure(403).
            response.code == 403 && path == PATH && method == "POST" ->
                throw VehicleCheckConsentRequired()
            // Any status other than 200, including 201 or 204, is treated as a failure.
            response.code != 200 -> throw ApiFailure(response.code, null)
            else -> response.body
        }
    }

    private companion object {
        const val PATH = "open-vehicle-check"
        const val BASE = "https://vehicle-api.example/api/ios/v1/"
        val JSON = "application/json".toMediaType()
        val http = GarageHttp(20L)
    }
}
