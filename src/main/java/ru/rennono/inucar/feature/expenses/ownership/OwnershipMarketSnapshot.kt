/*
 * Keeps one market-price snapshot per vehicle in a SharedPreferences file chosen by account, and
 * reads, watches and writes it. Prices come either from a MarketSnapshot, via
 * saveExpenseMarketSnapshot, or from dossier metadata, via dossierMarketSnapshot. A write runs
 * inside a LocalRecords transaction and first checks that the request is for this account and
 * vehicle and is still the latest. Each snapshot carries a hash of the vehicle's valuation inputs,
 * and decoding drops it once that hash no longer matches. Snapshots are stored as JSON strings
 * under a key derived from the lowercased vehicle id.
 */
package ru.rennono.inucar.feature.expenses.ownership

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import ru.rennono.inucar.data.Vehicle
import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.data.toVehicle
import ru.rennono.inucar.feature.expenses.number
import ru.rennono.inucar.feature.expenses.obj
import ru.rennono.inucar.feature.expenses.string
import ru.rennono.inucar.feature.garage.MarketSnapshot
import ru.rennono.inucar.feature.garage.marketSampleConfidence
import ru.rennono.inucar.feature.garage.marketSubject

internal val marketEstimateRequests = MarketEstimateRequests()

/**
 * Returns null when marketSubject finds nothing to value in info. The id is lowercased so it
 * matches the keys built by marketKey.
 */
internal fun Vehicle.marketEstimateTarget(): MarketEstimateTarget? {
    val subject = marketSubject(info) ?: return null
    val normalizedId = id.lowercase(Locale.ROOT)
    return MarketEstimateTarget(normalizedId, marketIdentity(this), subject)
}

internal suspend fun LocalRecords.commitMarketEstimate(
    target: MarketEstimateTarget,
    request: MarketEstimateRequests.Request,
    isCurrent: () -> Boolean,
    write: (Vehicle) -> Boolean
): Boolean {
    // A request made for another account or vehicle writes nothing.
    if (!request.isFor(accountId, target.vehicleId)) return false
    // Captured here so the write callback can check this caller's cancellation from inside the
    // transaction.
    val scope = currentCoroutineContext()
    // The transaction continues only while the caller's check passes and the request is still the
    // latest one.
    val active = { isCurrent() && request.isLatest() }
    var committed = false
    // The vehicle is read again inside the transaction, and target.matches rejects a vehicle that
    // changed after the target was built.
    transaction(active) { records ->
        val vehicle = records.entries["vehicle/${target.vehicleId}"]?.record
            ?.toVehicle()
        if (vehicle != null && target.matches(vehicle)) {
            committed = request.commit(
                isCurrent = isCurrent,
                write = {
                    scope.ensureActive()
                    write(vehicle)
                }
            )
        }
        // Records are returned unchanged; the only write is the preferences commit made through
        // the callback.
        records
    }
    // Stays false when the vehicle is missing or mismatched, or when request.commit declines.
    return committed
}

/**
 * Stores the market price as the vehicle's expense snapshot.
 * Failures other than cancellation yield false instead of throwing.
 */
internal suspend fun saveExpenseMarketSnapshot(
    context: Context,
    local: LocalRecords,
    target: MarketEstimateTarget,
    request: MarketEstimateRequests.Request,
    source: MarketSnapshot,
    isCurrent: () -> Boolean
): Boolean = withContext(Dispatchers.IO) {
    // With no showcase price, nothing is stored and the result is false.
    val snapshot = source.forOwnership(target, Instant.now()) ?: return@withContext false
    val scope = currentCoroutineContext()
    // Passed down as isCurrent and checked again just before the preferences write.
    val active = { scope.isActive && isCurrent() }
    try {
        // In write, Kotlin's apply scope function checks active() after putString. If the check
        // fails, the edit is never committed and false is returned. Otherwise the synchronous
        // commit() result becomes the return value.
        local.commitMarketEstimate(
            target = target,
            request = request,
            isCurrent = active,
            write = { vehicle ->
                val prefs = expensePreferences(context, local)
                if (!shouldReplaceSnapshot(readMarket(prefs, vehicle), snapshot)) {
                    // An existing snapshot that is newer or just as good counts as success, and
                    // nothing is written.
                    return@commitMarketEstimate true
                }
                prefs.edit().putString(marketKey(vehicle), encodeMarketSnapshot(snapshot))
                    .apply { if (!active()) return@commitMarketEstimate false }
                    .commit()
            }
        )
    } catch (error: CancellationException) {
        // Cancellation is rethrown so the coroutine stops. Any other failure becomes false below.
        throw error
    } catch (_: Exception) {
        false
    }
}

/** Builds an expense snapshot from the showcase price, or null when there is none. */
internal fun MarketSnapshot.forOwnership(
    target: MarketEstimateTarget,
    now: Instant
): ExpenseMarketSnapshot? =
    showcase(now)?.let { price ->
        ExpenseMarketSnapshot(
            vehicleId = target.vehicleId,
            identity = target.identity,
            priceRubles = price,
            analogCount = report.analogCount.coerceAtLeast(0),
            capturedAt = parseMarketDate(report.asOf) ?: receivedAt,
            confidence = marketSampleConfidence(report.confidence, report.analogCount)
        )
    }

/**
 * && binds tighter than ||, so an older next snapshot is never taken. Example: previous captured
 * at 10:00 with price 1,000,000. A next at 12:00 with the same price, analogs and confidence
 * returns false. The same next 24 hours or more later returns true, as does any next that is not
 * older and differs in any value.
 */
internal fun shouldReplaceSnapshot(
    previous: ExpenseMarketSnapshot?,
    next: ExpenseMarketSnapshot
): Boolean =
    previous == null ||
        next.capturedAt >= previous.capturedAt &&
        (
            next.priceRubles != previous.priceRubles ||
                next.analogCount != previous.analogCount ||
                next.confidence != previous.confidence ||
                next.capturedAt >= previous.capturedAt.plusSeconds(86_400)
            )

/**
 * Tries a full ISO-8601 instant first and then a plain date. Anything else yields null.
 */
internal fun parseMarketDate(value: String): Instant? = runCatching { Instant.parse(value) }
    .getOrElse {
        // Date-only values are taken at the start of the day in UTC.
        runCatching { LocalDate.parse(value).atStartOfDay(ZoneOffset.UTC).toInstant() }.getOrNull()
    }

/**
 * The account id is lowercased and hashed, so the file name holds no raw id. With no account, the
 * shared "guest" file is used.
 */
internal fun expensePreferences(context: Context, local: LocalRecords): SharedPreferences {
    val account = local.accountId?.lowercase(Locale.ROOT)?.let(::hash) ?: "guest"
    return context.getSharedPreferences("expenses_$account", Context.MODE_PRIVATE)
}

/**
 * Emits the current value first and then a new value on each change to this vehicle's key. A null
 * changedKey, which Android sends when preferences are cleared, also triggers a read.
 */
internal fun SharedPreferences.observeMarket(vehicle: Vehicle): Flow<ExpenseMarketSnapshot?> =
    callbackFlow {
        val key = marketKey(vehicle)
        val changes = SharedPreferences.OnSharedPreferenceChangeListener { _, changedKey ->
            if (changedKey == key || changedKey == null) trySend(readMarket(this@observeMarket, vehicle))
        }
        registerOnSharedPreferenceChangeListener(changes)
        // The listener is registered before this first read, so a change in between is not lost.
        trySend(readMarket(this@observeMarket, vehicle))
        awaitClose { unregisterOnSharedPreferenceChangeListener(changes) }
    }.flowOn(Dispatchers.IO)

/**
 * Stable vehicle identity that changes when any valuation input changes.
 * Length-prefixed fields prevent delimiter aliasing.
 */
internal fun marketIdentity(vehicle: Vehicle): String {
    val info = vehicle.info
    val parts = listOf(
        info.vin,
        info.createdAtMs,
        info.brand,
        info.modelName,
        info.year,
        info.generation,
        info.bodyStyleRaw,
        info.engineLiters
    )
    // Each field is trimmed, uppercased and written as length, colon, value. So "bmw " becomes
    // "3:BMW" and null becomes "0:", which keeps the field boundaries unambiguous.
    return hash(parts.joinToString(separator = "") { value ->
        val normalized = value?.toString()?.trim()?.uppercase(Locale.ROOT).orEmpty()
        "${normalized.length}:$normalized"
    })
}

private fun marketKey(vehicle: Vehicle) = "market_${vehicle.id.lowercase(Locale.ROOT)}"

/**
 * Confidence is left out when null. "at" is the ISO-8601 form that parseMarketDate reads back.
 */
internal fun encodeMarketSnapshot(snapshot: ExpenseMarketSnapshot): String =
    buildJsonObject {
        put("vehicleId", snapshot.vehicleId)
        put("identity", snapshot.identity)
        put("price", snapshot.priceRubles)
        put("analogs", snapshot.analogCount)
        put("at", snapshot.capturedAt.toString())
        snapshot.confidence?.let { put("confidence", it) }
    }.toString()

/** A corrupt or mismatched stored snapshot decodes to null. */
internal fun decodeMarketSnapshot(raw: String, vehicle: Vehicle): ExpenseMarketSnapshot? = runCatching {
    // A non-object root throws inside runCatching and so decodes to null.
    val root = Json.parseToJsonElement(raw) as JsonObject
    // A missing vehicleId is taken as this vehicle's.
    val snapshotVehicleId = root.string("vehicleId") ?: vehicle.id
    if (!snapshotVehicleId.equals(vehicle.id, ignoreCase = true)) return@runCatching null
    // Any change to the valuation inputs changes marketIdentity and turns an older stored snapshot
    // into null.
    val identity = root.string("identity")?.takeIf { it == marketIdentity(vehicle) } ?: return@runCatching null
    val price = root.number("price")?.longOrNull?.takeIf { it > 0 } ?: return@runCatching null
    // Missing analogs default to 0, and a missing or unreadable "at" rejects the whole snapshot.
    ExpenseMarketSnapshot(
        vehicleId = snapshotVehicleId,
        identity = identity,
        priceRubles = price,
        analogCount = root.number("analogs")?.intOrNull?.coerceAtLeast(0) ?: 0,
        capturedAt = root.string("at")?.let(::parseMarketDate) ?: return@runCatching null,
        confidence = root.string("confidence").marketConfidence()
    )
}.getOrNull()

/**
 * runCatching also covers getString failing when the key holds a non-string value.
 */
private fun readMarket(prefs: SharedPreferences, vehicle: Vehicle): ExpenseMarketSnapshot? = runCatching {
    prefs.getString(marketKey(vehicle), null)?.let { decodeMarketSnapshot(it, vehicle) }
}.getOrNull()

/**
 * Only these three labels survive; any other value becomes null.
 */
private fun String?.marketConfidence(): String? =
    takeIf { it == "low" || it == "medium" || it == "high" }

/**
 * Lowercase hex of SHA-256 over the UTF-8 bytes, always 64 characters.
 */
private fun hash(value: String): String {
    val bytes = MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
    return bytes.joinToString("") { "%02x".format(it) }
}

/**
 * Reads the vehicle's market value from the dossier metadata.
 * Any owner, VIN, shape, or time mismatch makes the value unknown instead of risking mixed identity.
 */
internal fun dossierMarketSnapshot(meta: JsonObject?, vehicle: Vehicle): ExpenseMarketSnapshot? {
    val owned = meta?.obj("owned") ?: return null
    // A missing owner id is accepted, but an id naming another vehicle is not.
    val ownedId = owned.string("vehicleId") ?: owned.string("vehicleID")
    if (ownedId != null && !ownedId.equals(vehicle.id, ignoreCase = true)) return null
    // A vehicle without a VIN gets no dossier value. Only letters and digits are compared,
    // ignoring case.
    val expectedVin = vehicle.info.vin?.filter(Char::isLetterOrDigit)?.takeIf(String::isNotEmpty) ?: return null
    val ownedVin = owned.string("vin")?.filter(Char::isLetterOrDigit)
    if (!expectedVin.equals(ownedVin, ignoreCase = true)) return null
    val sections = owned["sections"] as? JsonArray ?: return null
    val market = sections.filterIsInstance<JsonObject>().firstOrNull { it.string("kind") == "marketValue" } ?: return null
    val items = market["entries"] as? JsonArray ?: return null
    val item = items.filterIsInstance<JsonObject>()
        .firstOrNull { it.string("label") == "Сейчас стоит" }
        ?: return null
    // Keeps only the digits, so "1 250 000 ₽" becomes 1250000. Zero or no digits give null.
    val price = item.string("value")?.filter { it in '0'..'9' }?.toLongOrNull()?.takeIf { it > 0 } ?: return null
    val analogs = items.filterIsInstance<JsonObject>()
        .firstOrNull { it.string("label") == "Аналогов на рынке" }
        ?.string("value")?.filter { it in '0'..'9' }?.toIntOrNull() ?: 0
    // The item's own provenance is preferred over the section's.
    val capturedAt = item.obj("provenance")?.string("checkedAt")
        ?: market.obj("provenance")?.string("checkedAt")
        ?: return null
    // Identity is computed from the current vehicle, and an unreadable checkedAt yields null.
    return ExpenseMarketSnapshot(vehicle.id, marketIdentity(vehicle), price, analogs, parseMarketDate(capturedAt) ?: return null)
}
