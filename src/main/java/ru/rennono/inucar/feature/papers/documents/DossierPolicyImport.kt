/*
 * Imports the insurance policy answer from a saved dossier into the documents header record, and
 * later removes such an import once it has gone stale. Each imported policy carries a marker
 * object that holds the source VIN and a snapshot of the fields written. staleDossierPolicy
 * compares the live policy with that snapshot to tell an untouched import from a user edit; for
 * older imports without a marker, it compares with fields rebuilt from the dossier instead.
 * storeDossierPolicy and forgetStaleDossierPolicy each make one LocalRecords.updateTogether call,
 * in which guard edits re-check the dossier and vehicle state alongside the documents edit. All
 * three public suspend functions return early unless garageDebugEntry reports
 * "ui-test-dossier-classic".
 */
package ru.rennono.inucar.feature.papers.documents

import android.content.Context
import android.content.res.Configuration
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.isActive
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.rennono.inucar.R
import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.data.local.RecordEdit
import ru.rennono.inucar.data.sync.RecordKinds
import ru.rennono.inucar.feature.account.AppLanguage
import ru.rennono.inucar.feature.dossier.arrayAt
import ru.rennono.inucar.feature.dossier.classicPolicyAnswer
import ru.rennono.inucar.feature.dossier.garageDebugEntry
import ru.rennono.inucar.feature.dossier.matchesClassicDossier
import ru.rennono.inucar.feature.dossier.ownedDossier
import ru.rennono.inucar.feature.dossier.readClassicDossier
import ru.rennono.inucar.feature.garage.isFullVin
import ru.rennono.inucar.feature.garage.normalizeOwnerVin
import ru.rennono.inucar.feature.garage.ownerNumberKey
import ru.rennono.inucar.feature.garage.switchedOwnerVin

/**
 * Key of the marker object. Its "fields" snapshot excludes the marker itself, so comparing the
 * policy minus this key with the snapshot shows whether anything changed since the import.
 */
private const val databaseOrigin = "dossierPolicyOrigin"

/** The imported-policy note as it reads in every app language. */
fun dossierPolicyDatabaseNotes(context: Context): Set<String> = AppLanguage.entries.map { language ->
    val localized = Configuration(context.resources.configuration).apply { setLocale(language.formatLocale) }
    // Each language gets its own configuration context, so the set holds one entry per distinct
    // translation, and a legacy import written under any app language can be matched by its note.
    context.createConfigurationContext(localized).getString(R.string.papers_policy_database_note)
}.toSet()

/** True when an imported database-linked policy references another maintained VIN. */
fun staleDossierPolicy(
    policy: JsonObject?,
    vehicleId: String,
    currentNumber: String,
    legacyDossier: JsonObject? = null,
    databaseNotes: Set<String> = emptySet(),
): Boolean {
    val origin = policy.objectAt(databaseOrigin)
    val originVin: String
    if (origin != null) {
        // Any change after the import, including an added or removed key, makes the policy differ
        // from the snapshot, and an edited policy is never reported as stale.
        if (policy.orEmpty() - databaseOrigin != origin.objectAt("fields")) return false
        originVin = origin.textAt("vin").orEmpty()
    } else {
        // Policies without the marker are recognised only by rebuilding them from an owned
        // dossier's saved answer.
        val dossier = legacyDossier?.takeIf { it.textAt("purpose") == "owned" } ?: return false
        val answer = dossier.savedPolicyAnswer() ?: return false
        val note = policy.textAt("note") ?: return false
        if (note !in databaseNotes) return false
        val recordId = policy.textAt("id").orEmpty().takeIf { it.isNotBlank() } ?: return false
        // With existing null, dossierPolicyFields reproduces exactly the keys a fresh import
        // writes: number, id, note, vehicleId, and whichever of series, insurer and dates the
        // answer supplies. Any extra or changed key therefore fails this match.
        if (policy != dossierPolicyFields(null, answer, recordId, note, policy.textAt("vehicleId"))) return false
        originVin = dossier.textAt("vin").orEmpty()
    }
    // A rebuilt legacy policy carries endDate whenever the answer has one, so on that path only
    // answers without an end date can ever be stale.
    return policy.textAt("vehicleId").equals(vehicleId, ignoreCase = true) &&
        switchedOwnerVin(originVin, currentNumber) &&
        policy.textAt("endDate").orEmpty().isBlank() &&
        RoadType.POLICY.slots.all { policy.textAt(it).orEmpty().isBlank() }
}

suspend fun forgetStaleDossierPolicy(
    context: Context,
    local: LocalRecords,
    vehicleId: String,
    currentNumber: String,
    databaseNotes: Set<String>,
    isCurrent: () -> Boolean,
) {
    if (!garageDebugEntry(context, "ui-test-dossier-classic") || !isCurrent()) return
    val record = local.get("documents", RecordKinds.headerId("documents")) ?: return
    val policy = record.payload?.objectAt("meta")?.objectAt("policy")
    // Only a policy without a recorded origin needs the dossier to be recognised as an untouched import.
    val dossierRecord = if (policy?.objectAt(databaseOrigin) != null) {
        null
    } else local.get("dossier", RecordKinds.headerId("dossier"))
    val dossier = dossierRecord?.payload?.ownedDossier()
    if (!staleDossierPolicy(policy, vehicleId, currentNumber, dossier, databaseNotes)) return
    // coroutineContext is a suspend property and cannot be read inside the plain isCurrent lambda,
    // so it is captured here.
    val callerContext = coroutineContext
    local.updateTogether(
        buildList {
            // This edit and the dossier edit write their payloads back unchanged. Their checks
            // fail inside the same update if the vehicle's ownerNumberKey or the owned dossier
            // differs from what was read above.
            add(RecordEdit("vehicle", vehicleId) { current ->
                val payload = checkNotNull(current?.payload)
                val vin = payload.textAt("vin").orEmpty()
                check(ownerNumberKey(vin) == ownerNumberKey(currentNumber))
                payload to current.blobs
            })
            dossier?.let {
                add(RecordEdit("dossier", RecordKinds.headerId("dossier")) { current ->
                    val payload = checkNotNull(current?.payload)
                    check(payload.ownedDossier() == it)
                    payload to current.blobs
                })
            }
            add(RecordEdit("documents", RecordKinds.headerId("documents")) { current ->
                val payload = checkNotNull(current?.payload)
                // Staleness is tested again on the payload as it stands inside the update, since
                // the record may have changed after the first read.
                if (staleDossierPolicy(
                        payload.objectAt("meta").objectAt("policy"),
                        vehicleId,
                        currentNumber,
                        dossier,
                        databaseNotes,
                    )
                ) {
                    // Passing null for "policy" is how the stale import leaves the header.
                    editPapersHeader(current, "policy", null, emptyMap())
                } else {
                    payload to current.blobs
                }
            })
        },
        isCurrent = { callerContext.isActive && isCurrent() },
    )
}

suspend fun mergePolicyFromDossier(
    context: Context,
    local: LocalRecords,
    answer: DossierPolicyAnswer,
    vehicleId: String? = null,
    isCurrent: () -> Boolean = { true },
) {
    if (!garageDebugEntry(context, "ui-test-dossier-classic")) return
    // No guards and no source VIN are passed, so the stored policy gets no marker, and the Boolean
    // result is dropped.
    storeDossierPolicy(context, local, answer, vehicleId, isCurrent = isCurrent)
}

suspend fun importSavedDossierPolicy(
    context: Context,
    local: LocalRecords,
    dossier: JsonObject,
    vehicleId: String,
    vehicleVin: String,
    answer: DossierPolicyAnswer,
    isCurrent: () -> Boolean,
): Boolean {
    if (!garageDebugEntry(context, "ui-test-dossier-classic") || !isCurrent()) return false
    val expectedVin = normalizeOwnerVin(vehicleVin)
    if (!isFullVin(expectedVin) || dossier.textAt("purpose") != "owned") return false
    // The dossier read back through readClassicDossier must name the same normalised VIN and yield
    // the same answer the caller holds; otherwise nothing is written.
    val expectedDossier = local.readClassicDossier(dossier)
    if (normalizeOwnerVin(expectedDossier.textAt("vin").orEmpty()) != expectedVin ||
        expectedDossier.savedPolicyAnswer() != answer
    ) return false
    val callerContext = coroutineContext
    // Inside the update, the guards check again that the stored dossier still matches the one read
    // and that the vehicle still has the expected VIN.
    return storeDossierPolicy(
        context = context,
        local = local,
        answer = answer,
        vehicleId = vehicleId,
        guards = listOf(
            RecordEdit("dossier", RecordKinds.headerId("dossier")) { current ->
                val payload = checkNotNull(current?.payload)
                val currentDossier = checkNotNull(payload.ownedDossier())
                check(currentDossier.matchesClassicDossier(expectedDossier) &&
                    currentDossier.savedPolicyAnswer() == answer)
                payload to current.blobs
            },
            RecordEdit("vehicle", vehicleId) { current ->
                val payload = checkNotNull(current?.payload)
                val vin = payload.textAt("vin").orEmpty()
                check(normalizeOwnerVin(vin) == expectedVin)
                payload to current.blobs
            },
        ),
        sourceVin = expectedVin,
        isCurrent = { callerContext.isActive && isCurrent() },
    )
}

// Only an unambiguous insurance section yields an answer.
private fun JsonObject.savedPolicyAnswer(): DossierPolicyAnswer? =
    classicPolicyAnswer(
        arrayAt("sections").orEmpty()
            .filterIsInstance<JsonObject>()
            .singleOrNull { it.textAt("kind") == "insurance" },
    )

private suspend fun storeDossierPolicy(
    context: Context,
    local: LocalRecords,
    answer: DossierPolicyAnswer,
    vehicleId: String?,
    guards: List<RecordEdit> = emptyList(),
    sourceVin: String? = null,
    isCurrent: () -> Boolean,
): Boolean {
    // An answer without digits returns false before any update is opened.
    if (policyDigits(answer.number).isEmpty()) return false
    val newId = local.newId()
    // The note is written in the current locale only, which is why staleDossierPolicy's callers
    // supply every translation for recognition.
    val importedNote = context.getString(R.string.papers_policy_database_note)
    // Set inside the documents edit. The function returns true only when updateTogether returned a
    // non-empty result and that edit produced merged fields.
    var written = false
    return local.updateTogether(
        guards + RecordEdit("documents", RecordKinds.headerId("documents")) { current ->
            val policy = current?.payload?.objectAt("meta")?.objectAt("policy")
            val originVin = policy.objectAt(databaseOrigin).textAt("vin")
            // No legacy dossier is passed here, so only a policy carrying the marker can be
            // replaced. Example: the marker names VIN A, sourceVin is B, the vehicle is the same,
            // the policy is untouched and has no end date; if switchedOwnerVin accepts A and B,
            // the policy is rebuilt as a fresh import for B.
            val replacingStaleOrigin = sourceVin != null && vehicleId != null &&
                staleDossierPolicy(policy, vehicleId, sourceVin)
            // A policy imported for another VIN is left alone unless it is a stale import.
            val merged = if (originVin == null || sourceVin == null || originVin == sourceVin || replacingStaleOrigin) {
                // On replacement, existing is null, so a new policy with newId is built instead of
                // filling gaps in the stale one.
                dossierPolicyFields(policy.takeIf { !replacingStaleOrigin }, answer, newId, importedNote, vehicleId)
            } else null
            written = merged != null
            if (merged == null) {
                // merged is null only when an existing policy blocked the write, either through a
                // different origin VIN or a rejection by dossierPolicyFields, because the digit
                // check above rules out the other cause. So current is present and goes back
                // unchanged.
                val record = checkNotNull(current)
                checkNotNull(record.payload) to record.blobs
            } else {
                val originFields = policy.objectAt(databaseOrigin).objectAt("fields")
                val nextPolicy = if (sourceVin != null && (policy == null || replacingStaleOrigin)) {
                    // Every key of the stale import is cleared before the new one is written.
                    JsonObject(
                        (if (replacingStaleOrigin) policy.orEmpty().mapValues { JsonNull } else emptyMap<String, JsonElement>()) +
                            importedDossierPolicyFields(merged, sourceVin)
                    )
                } else if (sourceVin != null && originFields != null &&
                    policy.orEmpty() - databaseOrigin == originFields
                ) {
                    // Here merged holds only the newly filled keys. Adding them to the snapshot
                    // and re-marking keeps the policy recognisable as untouched. Example: snapshot
                    // {number, id, note} plus a new insurer gives marker fields {number, id, note,
                    // insurer}.
                    importedDossierPolicyFields(JsonObject(originFields + merged), sourceVin)
                } else merged
                // In the remaining cases merged goes in as built, with no marker added or
                // refreshed.
                editPapersHeader(current, "policy", nextPolicy, emptyMap())
            }
        },
        isCurrent = isCurrent,
    ).isNotEmpty() && written
}

/**
 * Example: fields {number: N} with VIN V becomes {number: N, dossierPolicyOrigin: {vin: V, fields:
 * {number: N}}}. Removing the marker key gives back the fields, which is the equality
 * staleDossierPolicy tests.
 */
internal fun importedDossierPolicyFields(fields: JsonObject, sourceVin: String): JsonObject =
    JsonObject(fields + (databaseOrigin to buildJsonObject {
        put("vin", sourceVin)
        put("fields", fields)
    }))

/** Fills only absent policy fields from a saved dossier answer. Existing values always win. */
internal fun dossierPolicyFields(
    existing: JsonObject?,
    answer: DossierPolicyAnswer,
    newId: String,
    importedNote: String,
    vehicleId: String? = null,
): JsonObject? {
    val number = policyDigits(answer.number)
    if (number.isEmpty()) return null
    // Returns null when an existing policy is bound to another non-blank vehicleId, or when
    // policyDigits of its number differs from the answer's. A blank stored vehicleId or a null
    // vehicleId argument skips the vehicle test.
    if (existing != null) {
        existing.textAt("vehicleId").orEmpty().takeIf { it.isNotBlank() }?.let { existingVehicle ->
            if (vehicleId != null && !existingVehicle.equals(vehicleId, ignoreCase = true)) return null
        }
        if (policyDigits(existing.textAt("number").orEmpty()) != number) return null
    }
    return buildJsonObject {
        // Identity keys are written only for a new policy. With an existing one, the result
        // carries just the filled gaps and may be empty.
        if (existing == null) {
            put("number", number)
            put("id", newId)
            put("note", importedNote)
            vehicleId?.let { put("vehicleId", it) }
        }
        if (existing.textAt("series").orEmpty().isBlank()) {
            policySeries(answer.series).takeIf { it.isNotEmpty() }?.let {
                put("series", it)
            }
        }
        if (existing.textAt("insurer").orEmpty().isBlank()) {
            // The insurer is added only if documentLine, given a limit of 60, leaves something
            // non-empty.
            documentLine(answer.insurer, 60).takeIf { it.isNotEmpty() }?.let {
                put("insurer", it)
            }
        }
        if (existing.textAt("startDate").orEmpty().isBlank()) {
            answer.startDate?.let { put("startDate", it.iosTimestamp()) }
        }
        if (existing.textAt("endDate").orEmpty().isBlank()) {
            answer.endDate?.let { put("endDate", it.iosTimestamp()) }
        }
    }
}
