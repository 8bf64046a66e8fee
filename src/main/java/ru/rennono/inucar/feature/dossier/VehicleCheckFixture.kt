/*
 * Simulates the vehicle check server in-process. session() gives a VehicleCheckSession the device
 * archive and a client whose requests all go to reply, which routes on the last URL path segment
 * and the HTTP method. Consent, wallet and check starts are answered in every mode, while routes
 * after those lose their answers to an IOException in Offline mode. Consent and check records live
 * in the server archive, so starts, polls, lists and deletes see one another's writes.
 */
package ru.rennono.inucar.feature.dossier

import java.io.File
import java.io.IOException
import java.util.UUID

import okhttp3.Request

import okio.Buffer

import ru.rennono.inucar.data.apiJson
import ru.rennono.inucar.feature.garage.GarageResponse

/** A local stand-in for the vehicle check server, backed by on-disk device and server archives. */
class VehicleCheckFixture(
    directory: File,
    private val mode: VehicleCheckFixtureMode,
) {
    private val device = VehicleCheckArchive(directory.resolve("device"), "report-fixture")
    /**
     * Same archive name as the device one; only the subdirectory keeps the two apart.
     */
    private val server = VehicleCheckArchive(directory.resolve("server"), "report-fixture")

    fun session(): VehicleCheckSession = VehicleCheckSession(
        archive = device,
        client = OpenVehicleCheckClient(send = ::reply) { withToken -> withToken("report-fixture") },
    )

    private suspend fun reply(request: Request): GarageResponse {
        // Only the last segment is matched, so a request ending in a job id is routed by that id
        // alone.
        val path = request.url.pathSegments.last()
        // Branch order matters: anything above the Offline branch still answers offline, and a GET
        // of open-vehicle-check, history or a job fails there.
        return when {
            path == "consent" -> consent(request)
            path == "wallet" -> GarageResponse(200, """{"wallet":{"daily_total":5,"daily_left":0,"bonus":0}}""")
            path == "open-vehicle-check" && request.method == "POST" -> start(request)
            mode == VehicleCheckFixtureMode.Offline -> throw IOException("Fixture is offline")
            path == "history" -> GarageResponse(200, """{"status":"ok","reports":[]}""")
            path == "open-vehicle-check" -> GarageResponse(200, apiJson.encodeToString(CheckPage.serializer(), CheckPage(server.openChecks().records)))
            // A DELETE to any other last segment is taken as a job id, and the reply is deleted
            // regardless of whether that id was stored.
            request.method == "DELETE" -> {
                server.removeCheck(path)
                checkReply("deleted")
            }
            else -> {
                // An unknown job id yields status missing with no record.
                val current = server.openChecks().records.firstOrNull { it.jobId == path } ?: return checkReply("missing")
                // Only Ready mode finishes a pending check on a poll; Pending mode returns the
                // stored record unchanged.
                if (mode == VehicleCheckFixtureMode.Ready && current.pending) {
                    val ready =
                        current.copy(
                            status = "ok",
                            notificationDelivery = "local",
                            finishedAt = "2026-12-03T19:00:00Z",
                            items =
                                listOf(
                                    CheckItem("specs", "found", "NHTSA vPIC", "https://vpic.nhtsa.dot.gov/api/", "2026-12-03T08:00:00Z", facts = listOf(CheckFact("model", "Demo Model"))),
                                    CheckItem("recallsRu", "not_found", "Росстандарт", "https://easy.gost.ru/opendata/7706406291-recallcampaigns/"),
                                    CheckItem("recallsUs", "source_unavailable", "NHTSA", "https://www.nhtsa.gov/recalls"),
                                    CheckItem("purchaseHistory", "source_unavailable", "Госавтоинспекция", "https://гибдд.рф/check/auto"),
                                ),
                        )
                    // Stored so later polls and the check list return the finished report.
                    server.mergeChecks(listOf(ready))
                    checkReply(ready.status, ready)
                } else {
                    checkReply(current.status, current)
                }
            }
        }
    }

    private suspend fun start(request: Request): GarageResponse {
        // The request body is copied into a Buffer to read it as text; with no body the text is
        // empty and decoding throws.
        val buffer = Buffer().also { copy -> request.body?.writeTo(copy) }
        val body = apiJson.decodeFromString(CheckStart.serializer(), buffer.readUtf8())
        val consent = server.consent()
        // Answers 403 if spendTryons is set, no consent is stored, it is not current, or its
        // version differs from the requested one.
        if (body.spendTryons || consent?.isCurrent != true || consent.version != body.consentVersion) return GarageResponse(403, """{"error":"consent_required"}""")
        // Checked after consent, so Limited mode still answers 403 to a start without valid
        // consent.
        if (mode == VehicleCheckFixtureMode.Limited) return checkReply("limited")
        // A repeat start for the same target and purpose returns the existing record in its
        // current status instead of creating another.
        val current = server.openChecks().records.firstOrNull { it.target == body.target && it.purpose == body.purpose }
        if (current != null) return checkReply(current.status, current)
        // The random job id is the path segment later polls and deletes use.
        val record = CheckRecord(UUID.randomUUID().toString(), body.target, body.purpose, "pending")
        server.mergeChecks(listOf(record))
        return checkReply("pending", record)
    }

    private suspend fun consent(request: Request): GarageResponse {
        // Other methods, such as GET, only read the stored consent.
        when (request.method) {
            "PUT" -> server.saveConsent(VehicleCheckConsent("2026-12-04", "2026-12-04T10:00:00Z"))
            "DELETE" -> server.saveConsent(null)
        }
        val consent = server.consent()
        // Absent consent is sent as a JSON null, giving a consent field set to null.
        val json = consent?.let { apiJson.encodeToString(VehicleCheckConsent.serializer(), it) } ?: "null"
        return GarageResponse(200, """{"consent":$json}""")
    }

    /**
     * Check outcomes always use HTTP 200 and carry the result in the status field.
     */
    private fun checkReply(status: String, record: CheckRecord? = null) =
        GarageResponse(200, apiJson.encodeToString(CheckReply.serializer(), CheckReply(status, record)))
}
