/*
 * Builds, validates and merges the sections of a locally stored vehicle dossier fed by registry
 * checks, a recalls lookup and answers captured from a web page. Answers arrive either as saved
 * JSON text or as responses caught by the script from classicManualCaptureScript and checked by
 * decodeClassicManualCapture. Both paths produce a section plus an optional market snapshot.
 * saveClassicDossierSection resolves the dossier record, and its record edit calls
 * patchClassicDossier. That function calls mergeClassicSection, which decides by status, source
 * and check time whether the incoming section replaces, extends or loses to the stored one. Most
 * failed checks surface as IllegalArgumentException or IllegalStateException from require, check
 * and error.
 */
package ru.rennono.inucar.feature.dossier

import java.text.Normalizer
import java.time.Instant
import java.time.Year
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import ru.rennono.inucar.data.VehicleInfo
import ru.rennono.inucar.data.apiJson
import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.data.local.RecordEdit
import ru.rennono.inucar.data.sync.RecordKinds
import ru.rennono.inucar.feature.garage.MarketSubject
import ru.rennono.inucar.feature.garage.isFullVin
import ru.rennono.inucar.feature.garage.isGaragePlantName
import ru.rennono.inucar.feature.garage.marketSubject
import ru.rennono.inucar.feature.garage.normalizeOwnerVin

/**
 * Upper bound, in characters, for a saved answer and for a captured response body. The capture
 * script embeds the same number, so a larger response is reported with an empty body and then
 * fails decodeClassicManualCapture's length check.
 */
const val CLASSIC_LOCAL_ANSWER_LIMIT = 131_072

/**
 * Maps each manually checkable section kind to the request path that the capture script watches
 * and that decodeClassicManualCapture requires. A kind absent here makes
 * classicManualCaptureScript throw from getValue and fails the capture path check.
 */
val classicManualChecks = mapOf(
    "ownership" to "/proxy/check/auto/history",
    "accidents" to "/proxy/check/auto/dtp",
    "theft" to "/proxy/check/auto/wanted",
    "restrictions" to "/proxy/check/auto/restrict",
    "inspections" to "/proxy/check/auto/diagnostic",
)

/**
 * Statuses under which a section carries rows. mergeClassicSection merges rows only for incoming
 * sections with one of these, and decodeClassicLocalAnswer demands full provenance for them.
 */
val answeredClassicStatuses = setOf("available", "partial")

/**
 * Statuses allowed only with no rows. A status outside both sets, including a missing one, is
 * rejected by decodeClassicLocalAnswer.
 */
private val unansweredClassicStatuses = setOf(
    "notChecked", "unavailable", "error", "notCovered", "awaitingSource", "offline", "limited", "quota"
)

// A standalone VIN, registration plate or ten-digit document number.
private val identifierInSegment = Regex(
    "(?<![\\p{L}\\p{N}])(?:[A-HJ-NPR-Z0-9]{17}|[АВЕКМНОРСТУХABEKMHOPCTYX]\\d{3}" +
        "[АВЕКМНОРСТУХABEKMHOPCTYX]{2}\\d{0,3}|\\d{10})(?![\\p{L}\\p{N}])",
    RegexOption.IGNORE_CASE
)

/**
 * Reads the first section whose kind is identity as label-to-value pairs. Rows without a label,
 * with a blank value or with the dash placeholder are dropped, and a repeated label keeps its last
 * value. A null dossier or a missing section yields an empty map.
 */
fun classicIdentity(dossier: JsonObject?): Map<String, String> {
    val entries = dossier?.arrayAt("sections").orEmpty()
        .filterIsInstance<JsonObject>()
        .firstOrNull { it.textAt("kind") == "identity" }
        ?.arrayAt("entries")
        .orEmpty()
    return entries.mapNotNull { item ->
        val entry = item as? JsonObject ?: return@mapNotNull null
        val label = entry.textAt("label") ?: return@mapNotNull null
        val value = entry.textAt("value")?.takeIf { it.isNotBlank() && it != "—" }
            ?: return@mapNotNull null
        label to value
    }.toMap()
}

/**
 * Fills make, model and year from the identity rows only where the vehicle info lacks them. A
 * brand that is blank or a plant name is replaced too, and a null info is treated as an empty
 * VehicleInfo before marketSubject decides whether a subject can be formed.
 */
fun classicDossierSubject(info: VehicleInfo?, dossier: JsonObject?): MarketSubject? {
    val identity = classicIdentity(dossier)
    val source = info ?: VehicleInfo()
    return marketSubject(source.copy(
        brand = source.brand?.takeIf { it.isNotBlank() && !isGaragePlantName(it) }
            ?: identity["Марка"],
        modelName = source.modelName?.takeIf { it.isNotBlank() } ?: identity["Модель"],
        year = source.year ?: identity["Модельный год"]?.toIntOrNull()
    ))
}

// Make and model sent to the recalls service must not carry vehicle identifiers.
private fun recallField(raw: String, max: Int): String {
    // NFKC folds compatibility forms such as full-width letters into plain ones, so a disguised
    // VIN or plate is still caught below. The normalized, trimmed value, not the raw one, is what
    // gets sent.
    val value = Normalizer.normalize(raw, Normalizer.Form.NFKC).trim()
    // Throws IllegalArgumentException when the value is empty or longer than max, has no letter or
    // digit, contains a control character, or contains a standalone identifier.
    require(
        value.length in 1..max &&
            value.any(Char::isLetterOrDigit) &&
            value.none(Char::isISOControl) &&
            !identifierInSegment.containsMatchIn(value)
    )
    return value
}

fun classicRecallsUrl(subject: MarketSubject): HttpUrl {
    // Accepts model years from 1949 up to two years past the current calendar year; any later year
    // throws.
    require(subject.year in 1949..Year.now().value + 2)
    // The builder percent-encodes each query value, and make and model both pass through
    // recallField first, so this throws instead of building a URL that would carry an identifier.
    return "https://service.example/api/ios/v1/recalls".toHttpUrl().newBuilder()
        .addQueryParameter("make", recallField(subject.make, 80))
        .addQueryParameter("model", recallField(subject.model, 120))
        .addQueryParameter("year", subject.year.toString())
        .build()
}

/**
 * Runs the same make and model checks as classicRecallsUrl, but not the year check, and turns
 * their exception into false.
 */
fun validClassicMarketSubject(subject: MarketSubject): Boolean = runCatching {
    recallField(subject.make, 80)
    recallField(subject.model, 120)
}.isSuccess

/**
 * Validates stored dossier JSON and extracts the one section of the given kind for this VIN. Each
 * rule is enforced by require or an exception, so any returned answer already satisfies every
 * check below.
 */
fun decodeClassicLocalAnswer(raw: String, kind: String, vin: String): ClassicLocalAnswer {
    val owner = normalizeOwnerVin(vin)
    require(raw.length in 1..CLASSIC_LOCAL_ANSWER_LIMIT && isFullVin(owner))
    require(kind in classicSections)
    // Malformed JSON throws from the parser; valid JSON that is not an object throws here.
    val root = apiJson.parseToJsonElement(raw) as? JsonObject
        ?: throw IllegalStateException("Expected a dossier")
    // The dossier's own VIN must normalize to the owner VIN, so an answer saved for another car is
    // rejected.
    require(normalizeOwnerVin(root.textAt("vin").orEmpty()) == owner)
    // single throws when the kind is absent or appears more than once, so an ambiguous dossier is
    // refused rather than one copy being picked.
    val entry = root.arrayAt("sections").orEmpty()
        .filterIsInstance<JsonObject>()
        .single { it.textAt("kind") == kind }
    val status = entry.textAt("status")
    val answered = status in answeredClassicStatuses
    require(answered || status in unansweredClassicStatuses)
    val provenance = entry["provenance"]
    // Answered sections must carry complete provenance. Unanswered ones may omit it or set it to
    // null, but an object that is present must still be complete.
    require(
        if (answered) (provenance as? JsonObject)?.isClassicProvenance() == true
        else provenance == null || provenance is JsonNull ||
            (provenance as? JsonObject)?.isClassicProvenance() == true
    )
    val entries = entry.arrayAt("entries") ?: throw IllegalStateException()
    // An unanswered section must have no rows, and any section is capped at 200 rows.
    require((answered || entries.isEmpty()) && entries.size <= 200)
    require(entries.all { item ->
        item is JsonObject && item.nonEmptyString("label") &&
            item.nonEmptyString("value") &&
            (item["provenance"] == null || item["provenance"] is JsonNull ||
                item.objectAt("provenance")?.isClassicProvenance() == true)
    })
    // A snapshot is taken only for marketValue when the key holds something other than JSON null.
    // It fails if the section is unanswered, if the value is not an object, or if the parsed
    // valuation lacks receivedAt.
    val snapshot = if (kind == "marketValue" && root["marketSnapshot"] !is JsonNull &&
        root["marketSnapshot"] != null
    ) {
        require(answered)
        val value = root.objectAt("marketSnapshot") ?: throw IllegalStateException()
        val valuation = classicMarketSnapshot(root)
        require(valuation?.receivedAt != null)
        value
    } else null
    return ClassicLocalAnswer(section = entry, marketSnapshot = snapshot)
}

/**
 * True only for a non-blank JSON string. Numbers, booleans and JSON null are primitives too, but
 * their isString is false, so they fail.
 */
private fun JsonObject.nonEmptyString(key: String): Boolean =
    (this[key] as? JsonPrimitive)?.isString == true && this[key]!!.jsonPrimitive.content.isNotBlank()

/**
 * Complete provenance needs string sourceId and sourceName plus a checkedAt that checkedTime can
 * parse.
 */
private fun JsonObject.isClassicProvenance(): Boolean =
    nonEmptyString("sourceId") && nonEmptyString("sourceName") &&
        checkedTime(textAt("checkedAt")) != null

/**
 * Accepts a recalls reply only with status ok, at most 40 campaigns and a parsable checkedAt.
 * Errors from the serializer propagate unchanged.
 */
fun decodeClassicRecalls(body: String): ClassicRecallsReport {
    val report = apiJson.decodeFromString<ClassicRecallsReport>(body)
    require(
        report.status == "ok" && report.campaigns.size <= 40 &&
            checkedTime(report.checkedAt) != null
    )
    return report
}

fun classicProvenance(id: String, source: String, checked: Instant): JsonObject = buildJsonObject {
    put("sourceId", id)
    put("sourceName", source)
    // Instant.toString writes ISO-8601 in UTC, the text that mergeClassicSection later compares
    // through checkedTime.
    put("checkedAt", checked.toString())
}

/**
 * Each call draws a fresh random id, so two rows with equal content still differ.
 * mergeClassicSection therefore deduplicates by label, value and detail, never by id. A blank
 * detail is left out.
 */
fun classicEntry(label: String, value: String, detail: String?, source: JsonObject): JsonObject =
    buildJsonObject {
        put("id", UUID.randomUUID().toString())
        put("label", label)
        put("value", value)
        if (detail?.isNotBlank() == true) put("detail", detail)
        put("provenance", source)
    }

/**
 * One provenance covers all rows. hasConflict starts false and is recomputed only when
 * mergeClassicSection merges rows, and a blank note is omitted.
 */
fun classicSourceSection(
    kind: String,
    status: String,
    entries: List<JsonObject>,
    note: String?,
    source: JsonObject
): JsonObject = buildJsonObject {
    put("kind", kind)
    put("status", status)
    put("entries", JsonArray(entries))
    put("provenance", source)
    put("hasConflict", false)
    if (note?.isNotBlank() == true) put("note", note)
}

/**
 * Returns previous itself, incoming itself, or incoming with merged rows, conflict flag and
 * status. patchClassicDossier relies on the identity of the returned object to tell these cases
 * apart.
 */
fun mergeClassicSection(previous: JsonObject?, incoming: JsonObject): JsonObject {
    if (previous == null) return incoming
    val previousEntries = classicRows(previous)
    val status = incoming.textAt("status")
    // An unanswered incoming section replaces the stored one only when that is itself unanswered
    // and empty. For example, notChecked followed by offline gives offline, while an available
    // section survives a later error.
    if (status !in answeredClassicStatuses) {
        return if (previousEntries.isEmpty() && previous.textAt("status") !in answeredClassicStatuses) {
            incoming
        } else previous
    }
    val kind = incoming.textAt("kind")
    val previousSource = previous.objectAt("provenance")
    val incomingSource = incoming.objectAt("provenance")
    val sourceId = incomingSource?.textAt("sourceId")
    val checked = checkedTime(incomingSource?.textAt("checkedAt"))
    // An older answer from the same source never overrides a newer one.
    if (sourceId != null && checked != null) {
        // Collects this source's check times from the section provenance and from every stored
        // row. Example: rows from source A checked at 10:00 and an incoming A answer checked at
        // 09:00 make the whole incoming section lose.
        val latest = (previousEntries.map { it.objectAt("provenance") } + previousSource)
            .filter { it?.textAt("sourceId") == sourceId }
            .mapNotNull { checkedTime(it?.textAt("checkedAt")) }
            .maxOrNull()
        if (latest != null && checked.isBefore(latest)) return previous
    }
    // Market value is never merged row by row, and with no stored rows the incoming answer is
    // taken as is.
    if (kind == "marketValue" || previousEntries.isEmpty()) return incoming
    val incomingEntries = classicRows(incoming)
    // Stored rows first inherit the old section provenance, because the section provenance is
    // about to become the incoming one. Rows from the incoming source are then dropped when that
    // source sent rows, so a refresh replaces its own old rows while other sources' rows stay. If
    // the same source sends an empty answer, its old rows are kept.
    val preserved = previousEntries.map { it.withSource(previous) }.filterNot {
        sourceId != null && incomingEntries.isNotEmpty() &&
            it.objectAt("provenance")?.textAt("sourceId") == sourceId
    }
    // distinctBy keeps the first copy, so a stored row wins over an equal incoming one. Identity
    // rows compare without detail; fine rows compare by classicFineDecision when it yields a
    // value, and by detail otherwise.
    val entries = (preserved + incomingEntries.map { it.withSource(incoming) })
        .distinctBy {
            Triple(
                it.textAt("label"),
                it.textAt("value"),
                when {
                    kind == "identity" -> null
                    kind == "fines" -> classicFineDecision(it) ?: it.textAt("detail")
                    else -> it.textAt("detail")
                }
            )
        }
    // A label is in conflict when its rows come from at least two source ids and show at least two
    // values, for example value 1 from A and value 2 from B. Rows without provenance add no
    // source.
    val hasConflict = entries.groupBy { it.textAt("label") }.any { (_, group) ->
        val sources = group.mapNotNull { it.objectAt("provenance")?.textAt("sourceId") }
        sources.distinct().size > 1 && group.map { it.textAt("value") }.distinct().size > 1
    }
    // An available section that kept stored rows stays available even when the new answer is only
    // partial.
    val loadedMoreData = preserved.isNotEmpty() &&
        previous.textAt("status") == "available"
    // Incoming keys win except entries, hasConflict and status. The status is non-null here
    // because it passed the answered check above.
    return JsonObject(
        incoming + mapOf(
            "entries" to JsonArray(entries),
            "hasConflict" to JsonPrimitive(hasConflict),
            "status" to JsonPrimitive(if (loadedMoreData) "available" else incoming.textAt("status")!!)
        )
    )
}

/**
 * Returns the row unchanged when the section has no provenance or the row already has its own.
 */
private fun JsonObject.withSource(source: JsonObject): JsonObject {
    val provenance = source.objectAt("provenance")
    if (provenance == null || objectAt("provenance") != null) return this
    return JsonObject(this + ("provenance" to provenance))
}

/**
 * Merges one section into the dossier and, for a market answer, possibly its snapshot. When
 * nothing changed it returns the same dossier object, so callers can skip rewriting.
 */
fun patchClassicDossier(
    dossier: JsonObject,
    section: JsonObject,
    marketSnapshot: JsonObject?,
    now: Instant
): JsonObject {
    val kind = requireNotNull(section.textAt("kind"))
    val sections = dossier.arrayAt("sections").orEmpty().filterIsInstance<JsonObject>()
    val previous = sections.firstOrNull { it.textAt("kind") == kind }
    val merged = mergeClassicSection(previous, section)
    // Only the first section of that kind is swapped, matched by reference; a later duplicate of
    // that kind stays as is, and a new kind is appended at the end.
    val nextSections = if (previous == null) sections + merged
    else sections.map { if (it === previous) merged else it }
    val previousSnapshot = dossier.objectAt("marketSnapshot")
    val previousTime = checkedTime(previousSnapshot?.textAt("receivedAt"))
    val nextTime = checkedTime(marketSnapshot?.textAt("receivedAt"))
    // The snapshot is replaced only when the merge adopted the incoming section itself, that
    // section is answered, and its receivedAt is not older than the stored one. A stored snapshot
    // without a parsable time can always be replaced. A new snapshot without a parsable time
    // cannot replace a timed one.
    val replaceSnapshot = kind == "marketValue" && marketSnapshot != null && merged === section &&
        section.textAt("status") in answeredClassicStatuses &&
        (previousTime == null || nextTime != null && !nextTime.isBefore(previousTime))
    // List equality is structural, so a merge that kept previous, or produced an equal section,
    // returns the untouched dossier.
    if (nextSections == sections &&
        (!replaceSnapshot || dossier["marketSnapshot"] == marketSnapshot)
    ) {
        return dossier
    }
    // Keep updatedAt strictly increasing.
    val previousUpdated = checkedTime(dossier.textAt("updatedAt"))
    // Example: for a stored time T and a clock reading at or before T, the new updatedAt is T plus
    // one nanosecond.
    val updatedAt = if (previousUpdated != null && !now.isAfter(previousUpdated)) {
        previousUpdated.plusNanos(1)
    } else now
    // Other keys are copied in their original order. sections and updatedAt are written last, and
    // the old snapshot is dropped only when a new one replaces it.
    return buildJsonObject {
        dossier.forEach { (name, value) ->
            if (name != "sections" && name != "updatedAt" &&
                (name != "marketSnapshot" || !replaceSnapshot)
            ) put(name, value)
        }
        if (replaceSnapshot) put("marketSnapshot", marketSnapshot!!)
        put("sections", JsonArray(nextSections))
        put("updatedAt", updatedAt.toString())
    }
}

/**
 * Saves with no vehicle guard and an always-true currency check. It returns the stored section of
 * that kind after merging, which may differ from the section passed in or may be the old one.
 */
suspend fun LocalRecords.saveClassicSection(
    subject: JsonObject,
    section: JsonObject,
    marketSnapshot: JsonObject? = null
): JsonObject =
    saveClassicDossierSection(subject, section, marketSnapshot, null) { true }
        .arrayAt("sections")
        .orEmpty()
        .filterIsInstance<JsonObject>()
        .first { it.textAt("kind") == section.textAt("kind") }

// Injected into the registry page to capture the answer for the given VIN.
fun classicManualCaptureScript(kind: String, vin: String): String {
    // Path, VIN and hosts are embedded as JSON string literals so quotes in them are escaped, and
    // the dollar in the trailing-slash regex goes through a template so Kotlin does not
    // interpolate it. The script returns false off the check page and installs its hooks at most
    // once per window. Its take() hands over the latest captured answer exactly once.
    require(isFullVin(vin))
    val path = JsonPrimitive(classicManualChecks.getValue(kind))
    val hosts = registrationHosts.joinToString(prefix = "[", postfix = "]") {
        JsonPrimitive(it).toString()
    }
    val subject = JsonPrimitive(vin)
    // Each matching POST gets a sequence number. begin accepts it only when the body carries
    // exactly one vin equal to the expected one and the number is newer than the latest accepted;
    // it also clears any pending answer. report keeps a response only for that latest number. A
    // Request whose body must be read asynchronously yields a promise of its number, which the
    // fetch hook awaits. Non-ok fetches, oversized declared lengths and non-2xx XMLHttpRequest
    // results are reported with an empty body.
    return """
        (() => {
          const hosts = $hosts;
          if (location.protocol !== 'https:' || location.port || !hosts.includes(location.hostname) ||
              location.pathname.replace(/\/${'$'}/, '') !== '/check/auto') return false;
          if (window.inucarManualCheck) return true;
          const path = $path;
          const expected = $subject;
          let issued = 0;
          let latest = 0;
          let pending = null;
          window.inucarManualCheck = { take() { const answer = pending; pending = null; return answer; } };

          function matches(raw) {
            try {
              const url = new URL(raw, location.href);
              return url.origin === location.origin && !url.username && !url.password && url.pathname === path;
            } catch (_) { return false; }
          }

          function begin(body, sequence = ++issued) {
            let values;
            try {
              if (body instanceof FormData || body instanceof URLSearchParams) {
                values = body.getAll('vin');
              } else if (typeof body === 'string') {
                const text = body.trim();
                values = text.startsWith('{') ? [JSON.parse(text).vin] : new URLSearchParams(text).getAll('vin');
              }
            } catch (_) {}
            if (values?.length !== 1 || typeof values[0] !== 'string' ||
                values[0].trim().toUpperCase() !== expected) return 0;
            if (sequence <= latest) return 0;
            pending = null;
            latest = sequence;
            return sequence;
          }

          function report(sequence, url, body) {
            if (sequence !== latest || !matches(url)) return;
            pending = { url, vin: expected, body: body.length <= $CLASSIC_LOCAL_ANSWER_LIMIT ? body : '' };
          }

          function fetchSequence(input, init) {
            const url = input instanceof Request ? input.url : input;
            const method = init?.method || (input instanceof Request ? input.method : 'GET');
            if (String(method).toUpperCase() !== 'POST' || !matches(url)) return 0;
            if (init?.body != null || !(input instanceof Request)) return begin(init?.body);
            const sequence = ++issued;
            try {
              const copy = input.clone();
              const multipart = copy.headers.get('content-type')?.startsWith('multipart/form-data');
              const body = multipart ? copy.formData() : copy.text();
              return body.then(value => begin(value, sequence)).catch(() => 0);
            } catch (_) { return 0; }
          }

          const fetch = window.fetch;
          if (fetch) window.fetch = function(input, init) {
            const sequence = fetchSequence(input, init);
            const result = fetch.apply(this, arguments);
            if (sequence) result.then(async response => {
              const current = await sequence;
              if (!current || current !== latest || !matches(response.url)) return;
              if (!response.ok || Number(response.headers.get('content-length')) > $CLASSIC_LOCAL_ANSWER_LIMIT) {
                report(current, response.url, '');
                return;
              }
              report(current, response.url, await response.clone().text());
            }).catch(() => {});
            return result;
          };

          const open = XMLHttpRequest.prototype.open;
          const send = XMLHttpRequest.prototype.send;
          const matchingRequests = new WeakMap();
          XMLHttpRequest.prototype.open = function(method, url) {
            const result = open.apply(this, arguments);
            matchingRequests.set(this, String(method).toUpperCase() === 'POST' && matches(url));
            return result;
          };
          XMLHttpRequest.prototype.send = function(body) {
            const sequence = matchingRequests.get(this) ? begin(body) : 0;
            if (sequence) this.addEventListener('loadend', () => {
              let text = '';
              if (this.status >= 200 && this.status < 300) {
                if (this.responseType === 'json') text = JSON.stringify(this.response);
                if (this.responseType === '' || this.responseType === 'text') text = this.responseText;
              }
              report(sequence, this.responseURL, text);
            }, { once: true });
            return send.apply(this, arguments);
          };
          return true;
        })()
    """.trimIndent()
}

/**
 * The capture must be for the owner VIN and must come from an https registry host on the default
 * port, without credentials, at exactly this kind's path. An empty body, which the script reports
 * for failed or oversized responses, fails the length check.
 */
fun decodeClassicManualCapture(
    capture: ClassicManualCapture,
    kind: String,
    vin: String,
    checkedAt: Instant
): ClassicLocalAnswer {
    val owner = normalizeOwnerVin(vin)
    require(isFullVin(owner) && capture.vin == owner)
    val url = capture.url.toHttpUrlOrNull()
    require(
        url != null && url.isHttps && url.port == 443 && url.host in registrationHosts &&
            url.username.isEmpty() && url.password.isEmpty() &&
            url.encodedPath == classicManualChecks[kind]
    )
    require(capture.body.length in 1..CLASSIC_LOCAL_ANSWER_LIMIT)
    val body = apiJson.parseToJsonElement(capture.body) as? JsonObject
        ?: throw IllegalStateException("Expected an object")
    val nested = body.objectAt("RequestResult")
    // Any vin field at the top level, inside RequestResult, or in either vehicle object must
    // match; objects without one are not checked.
    listOfNotNull(body, nested, nested?.objectAt("vehicle"), body.objectAt("vehicle"))
        .forEach { candidate ->
            if ("vin" in candidate) require(normalizeOwnerVin(candidate.textAt("vin").orEmpty()) == owner)
        }
    // Wraps the response in the saved-answer shape with vin, kind and checkedAt, so manual
    // captures pass through the same decoding as imported saved answers.
    return decodeSavedClassicAnswer(buildJsonObject {
        put("vin", owner)
        put("kind", kind)
        put("checkedAt", checkedAt.toString())
        put("response", body)
    }.toString(), kind, owner)
}

suspend fun LocalRecords.saveClassicManualCapture(
    subject: JsonObject,
    kind: String,
    capture: ClassicManualCapture,
    vehicleId: String?,
    checkedAt: Instant,
    isCurrent: () -> Boolean
): JsonObject {
    // Parsing and validation run on the default dispatcher, off the caller's thread. The VIN comes
    // from the subject, so a subject without one fails the full-VIN check.
    val answer = withContext(Dispatchers.Default) {
        decodeClassicManualCapture(capture, kind, subject.textAt("vin").orEmpty(), checkedAt)
    }
    return saveClassicDossierSection(
        subject,
        answer.section,
        answer.marketSnapshot,
        vehicleId,
        isCurrent
    )
}

suspend fun LocalRecords.importSavedClassicAnswer(
    subject: JsonObject,
    kind: String,
    raw: String,
    vehicleId: String? = null,
    isCurrent: () -> Boolean
): JsonObject {
    // Same split as for manual captures: decode on the default dispatcher, then use the shared
    // save.
    val answer = withContext(Dispatchers.Default) {
        decodeSavedClassicAnswer(raw, kind, subject.textAt("vin").orEmpty())
    }
    return saveClassicDossierSection(
        subject,
        answer.section,
        answer.marketSnapshot,
        vehicleId,
        isCurrent
    )
}

private suspend fun LocalRecords.saveClassicDossierSection(
    subject: JsonObject,
    section: JsonObject,
    marketSnapshot: JsonObject?,
    vehicleId: String?,
    isCurrent: () -> Boolean
): JsonObject {
    // Candidates live in their own item record keyed by the subject id. Any other subject writes
    // the owned dossier inside the single dossier header record.
    val id = requireNotNull(subject.textAt("id"))
    val candidate = subject.textAt("purpose") == "purchaseCandidate"
    val dossierKind = if (candidate) RecordKinds.item("dossier", "candidates") else "dossier"
    val dossierId = if (candidate) id else RecordKinds.headerId("dossier")
    // One time is taken before the edit; it serves both as the patch's now and as the moment for
    // the candidate liveness check.
    val checkedAt = Instant.now()
    // The caller's coroutine context is captured so that the visibility check passed to
    // updateTogether also sees cancellation.
    val context = currentCoroutineContext()
    val dossierEdit = RecordEdit(dossierKind, dossierId) { current ->
        val envelope = checkNotNull(current?.payload)
        val source = if (candidate) envelope.objectAt("item")
        else envelope.ownedDossier()
        checkNotNull(source).takeIf { it.matchesClassicDossier(subject) }
            ?: error("Local dossier changed")
        check(!candidate || isCurrentCandidate(source, checkedAt)) {
            "Candidate no longer runs"
        }
        val updated = patchClassicDossier(source, section, marketSnapshot, checkedAt)
        // Only the item, or meta.owned with the other meta keys kept, is replaced; blobs pass
        // through unchanged.
        JsonObject(envelope + if (candidate) mapOf("item" to updated) else mapOf(
            "meta" to JsonObject((envelope.objectAt("meta") ?: emptyMap()) + ("owned" to updated))
        )) to current!!.blobs
    }
    val edits = buildList {
        // Saving against a garage vehicle also checks that its VIN is unchanged.
        if (!candidate && vehicleId != null) {
            val owner = normalizeOwnerVin(subject.textAt("vin").orEmpty())
            // This edit returns the vehicle payload unchanged and serves only as a check.
            add(RecordEdit("vehicle", vehicleId) { current ->
                val payload = checkNotNull(current?.payload)
                check(isFullVin(owner) && normalizeOwnerVin(
                    payload.textAt("vin").orEmpty()
                ) == owner) { "Vehicle changed" }
                payload to current!!.blobs
            })
        }
        // The dossier edit goes last because the result is read from the last returned record.
        add(dossierEdit)
    }
    val visible = { context.isActive && isCurrent() }
    val envelope = updateTogether(edits, isCurrent = visible).last().payload
    return (if (candidate) envelope?.objectAt("item")
    else envelope?.ownedDossier())
        ?: error("Saved dossier missing")
}

/**
 * Resolves the same record as saving does. It fails with IllegalStateException when the record is
 * missing, no longer matches the subject, or belongs to a candidate that is no longer current.
 */
suspend fun LocalRecords.readClassicDossier(subject: JsonObject): JsonObject {
    val id = requireNotNull(subject.textAt("id"))
    val candidate = subject.textAt("purpose") == "purchaseCandidate"
    val dossierKind = if (candidate) RecordKinds.item("dossier", "candidates") else "dossier"
    val dossierId = if (candidate) id else RecordKinds.headerId("dossier")
    val envelope = get(dossierKind, dossierId)?.payload
    val dossier = if (candidate) envelope?.objectAt("item")
    else envelope?.ownedDossier()
    return (dossier?.takeIf { it.matchesClassicDossier(subject) } ?: error("Local dossier changed"))
        .also {
            if (candidate) check(isCurrentCandidate(it, Instant.now())) { "Candidate is closed" }
        }
}

/**
 * Compares id, VIN and purpose as text, so two missing values count as equal.
 */
fun JsonObject.matchesClassicDossier(subject: JsonObject): Boolean =
    textAt("id") == subject.textAt("id") &&
        textAt("vin") == subject.textAt("vin") &&
        textAt("purpose") == subject.textAt("purpose")
