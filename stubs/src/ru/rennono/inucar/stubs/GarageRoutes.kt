/*
 * The stand-in backend (stubs/), garage area:
 * - vehicle-api.example open-vehicle-check: consent (GET/PUT/DELETE .../consent, current document
 *   version only), start (POST; 403 without a current consent; "limited" once the day's allowance in
 *   WalletRoutes is spent), poll/read (GET .../{id}), history (GET ?cursor=), delete (DELETE .../{id});
 *   vehicle-report/history (legacy VIN reports: none are kept here).
 *   The state databases are not rebuilt: a check is answered from the vehicle it is given. It is
 *   pending when started and ready at the first read after that, with a "specs" item holding the
 *   make, model and year the app sent, and the registries marked as not answered here.
 * - vpic.nhtsa.dot.gov DecodeVinValues: the VIN's own fields only (the host must be in stubs/make-cert.sh).
 * - garage-api.example market-price/jobs: a job per Idempotency-Key (GET 404 until POSTed), ready at
 *   once: the median price of the [GarageRoutes.listings] of the subject's make, model and year
 *   ("ok"), or "not_enough" when none is listed (a run or test lists them; none by default).
 */
package ru.rennono.inucar.stubs

import java.time.LocalDate
import java.time.ZoneOffset
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

object GarageRoutes : RouteArea {
    private const val API = "/api/ios/v1"
    private const val CHECKS = "$API/open-vehicle-check"
    /** The consent document the app asks for (VEHICLE_CHECK_CONSENT_VERSION). */
    const val CONSENT_VERSION = "2026-12-04"

    private class Check(
        val id: String,
        val target: JsonObject,
        val purpose: String,
        val vehicle: JsonObject?,
        var status: String = "pending",
        var finishedAt: String? = null,
    )

    private val consents = mutableMapOf<String, JsonObject>()
    private val checks = mutableMapOf<String, MutableList<Check>>()
    private val marketJobs = mutableMapOf<String, JsonObject>()

    /** A car offered for sale, as the market-price jobs count analogs. */
    data class Listing(val make: String, val model: String, val year: Int, val priceRub: Long)
    val listings: MutableList<Listing> = CopyOnWriteArrayList()

    override fun forget(account: String) {
        consents.remove(account)
        checks.remove(account)
    }

    override fun routes(routes: Routes) {
        routes.get("$CHECKS/consent", HOST) { call -> consentReply(consents[AuthRoutes.requireAccount(call)]) }
        routes.put("$CHECKS/consent", HOST) { call ->
            val account = AuthRoutes.requireAccount(call)
            if (call.string("consent_version") != CONSENT_VERSION) return@put error(400, "consent_version")
            val consent = buildJsonObject {
                put("consent_version", CONSENT_VERSION)
                put("accepted_at", StandIn.now().toString())
            }
            consents[account] = consent
            consentReply(consent)
        }
        routes.delete("$CHECKS/consent", HOST) { call ->
            consents.remove(AuthRoutes.requireAccount(call))
            consentReply(null)
        }
        routes.post(CHECKS, HOST) { call -> start(call) }
        routes.get(CHECKS, HOST) { call ->
            val account = AuthRoutes.requireAccount(call)
            val all = checks[account].orEmpty().onEach(::settle)
            json(200) { put("checks", JsonArray(all.map(::record))) }
        }
        routes.get("$CHECKS/{id}", HOST) { call ->
            val check = find(call) ?: return@get json(200) { put("status", "missing") }
            settle(check)
            json(200) {
                put("status", "ok")
                put("check", record(check))
            }
        }
        routes.delete("$CHECKS/{id}", HOST) { call ->
            val account = AuthRoutes.requireAccount(call)
            val removed = checks[account]?.removeAll { it.id.equals(call.params["id"], true) } == true
            json(200) { put("status", if (removed) "deleted" else "missing") }
        }
        routes.get("$API/vehicle-report/history", HOST) { call ->
            AuthRoutes.requireAccount(call)
            json(200) {
                put("status", "ok")
                putJsonArray("reports") {}
            }
        }
        // vPIC (NHTSA): the VIN is all the stand-in is given, so only its own fields come back.
        routes.get("/api/vehicles/DecodeVinValues/{vin}", VPIC_HOST) { call ->
            val vin = call.params["vin"].orEmpty().uppercase()
            json(200) {
                put("Count", 1)
                put("Message", "Results returned successfully")
                put("SearchCriteria", "VIN:$vin")
                putJsonArray("Results") {
                    add(buildJsonObject {
                        put("VIN", vin)
                        put("ErrorCode", "0")
                        put("ErrorText", "")
                    })
                }
            }
        }
        routes.get("$API/market-price/jobs", MARKET_HOST) { call ->
            val key = call.header("Idempotency-Key") ?: return@get error(400, "idempotency_key")
            marketJobs[key.lowercase()]?.let { json(200, it) } ?: error(404, "not_found")
        }
        routes.post("$API/market-price/jobs", MARKET_HOST) { call ->
            val key = call.header("Idempotency-Key") ?: return@post error(400, "idempotency_key")
            val subject = call.json
            val job = marketJobs.getOrPut(key.lowercase()) {
                val prices = listings.filter {
                    it.make.equals(subject.text("make"), true) && it.model.equals(subject.text("model"), true) &&
                        it.year.toString() == subject.text("year")
                }.map { it.priceRub }.sorted()
                buildJsonObject {
                    put("id", key)
                    put("status", "ready")
                    putJsonObject("result") {
                        put("status", if (prices.isEmpty()) "not_enough" else "ok")
                        if (prices.isNotEmpty()) {
                            put("priceRub", prices[prices.size / 2])
                            put("minRub", prices.first())
                            put("maxRub", prices.last())
                        }
                        put("asOf", LocalDate.now(StandIn.clock.withZone(ZoneOffset.UTC)).toString())
                        put("analogCount", prices.size)
                        put("noteText", listOfNotNull(subject.text("make"), subject.text("model")).joinToString(" "))
                    }
                }
            }
            json(200, job)
        }
    }

    private fun start(call: Call): Reply {
        val account = AuthRoutes.requireAccount(call)
        val body = call.json
        val consent = consents[account]
        if (consent == null || body.text("consent_version") != CONSENT_VERSION) {
            return error(403, "consent_required")
        }
        val target = body["target"] as? JsonObject ?: return error(400, "target")
        val purpose = body.text("purpose")?.takeIf { it == "databases" || it == "purchase" } ?: return error(400, "purpose")
        if (target.text("vin").isNullOrBlank() && target.text("plate").isNullOrBlank()) return error(400, "target")
        if (!WalletRoutes.spend(account)) {
            return json(200) {
                put("status", "limited")
                put("check", JsonNull)
            }
        }
        val check = Check(UUID.randomUUID().toString(), target, purpose, body["vehicle"] as? JsonObject)
        checks.getOrPut(account) { mutableListOf() }.add(0, check)
        return json(200) {
            put("status", "ok")
            put("check", record(check))
        }
    }

    /** A pending check is answered at its first read after the start. */
    private fun settle(check: Check) {
        if (check.status != "pending") return
        check.status = "ok"
        check.finishedAt = StandIn.now().toString()
    }

    private fun find(call: Call): Check? {
        val account = AuthRoutes.requireAccount(call)
        return checks[account]?.firstOrNull { it.id.equals(call.params["id"], true) }
    }

    private fun record(check: Check): JsonObject {
        return buildJsonObject {
            put("jobId", check.id)
            put("target", check.target)
            put("purpose", check.purpose)
            put("status", check.status)
            if (check.status == "ok") {
                put("items", items(check))
                put("finishedAt", check.finishedAt)
                put("notificationDelivery", "local")
                check.vehicle?.get("year")?.let { put("modelYear", it) }
            }
        }
    }

    private fun items(check: Check): JsonArray = buildJsonArray {
        val vehicle = check.vehicle
        val facts = listOf("make", "model", "year").mapNotNull { key ->
            vehicle?.get(key)?.let { value -> (value as? JsonPrimitive)?.contentOrNull }?.let { key to it }
        }
        val checkedAt = check.finishedAt ?: StandIn.now().toString()
        add(item("specs", if (facts.isEmpty()) "not_found" else "found", "Данные владельца", "https://vehicle-api.example/", checkedAt) {
            putJsonArray("facts") {
                facts.forEach { (key, value) -> add(buildJsonObject { put("key", key); put("value", value) }) }
            }
        })
        // The registries behind these items are not rebuilt here: they answer nothing.
        for (id in listOf("purchaseHistory", "recallsRu")) {
            add(item(id, "unavailable", "Госавтоинспекция", "https://xn--90adear.xn--p1ai/check/auto", checkedAt) {})
        }
    }

    private fun item(
        id: String,
        status: String,
        source: String,
        url: String,
        checkedAt: String,
        more: kotlinx.serialization.json.JsonObjectBuilder.() -> Unit,
    ): JsonElement = buildJsonObject {
        put("id", id)
        put("status", status)
        put("source", source)
        put("sourceUrl", url)
        put("checkedAt", checkedAt)
        more()
    }

    private fun consentReply(consent: JsonObject?): Reply = json(200) { put("consent", consent ?: JsonNull) }

    private fun JsonObject.text(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

    private const val HOST = "vehicle-api.example"
    private const val MARKET_HOST = "garage-api.example"
    private const val VPIC_HOST = "vpic.nhtsa.dot.gov"
}
