package ru.rennono.inucar.feature.dossier

import java.io.File
import java.time.Instant
import java.util.UUID

import ru.rennono.inucar.data.apiJson

/**
 * Any parse failure gives null, and sortedByDescending places null times last, so undated reports
 * follow dated ones.
 */
internal fun checkedTime(raw: String?): Instant? = raw?.let {
    try {
        Instant.parse(it)
    } catch (_: Throwable) {
        null
    }
}

/**
 * The account-scoped vehicle-check files on this device, named after a UUID derived from the account id.
 */
internal fun vehicleCheckArchiveFiles(directory: File, accountId: String): List<File> {
    // A name-based UUID gives the same file names for the same account id on every call.
    val user = UUID.nameUUIDFromBytes(accountId.toByteArray(Charsets.UTF_8)).toString()
    return listOf("open", "legacy", "consent").map { role ->
        File(directory, "$user-$role.json")
    }
}

/** Remove every file together with its `.new` and `.bak` variants. */
internal fun eraseVehicleCheckFiles(files: List<File>) {
    files.forEach { file ->
        listOf("", ".new", ".bak").forEach { suffix ->
            val candidate = File(file.path + suffix)
            // delete() also returns false for a missing file, so only a file that still exists
            // counts as a failure.
            if (!candidate.delete() && candidate.exists()) {
                error("Vehicle check data could not be removed")
            }
        }
    }
}

/** Decode a legacy-report snapshot and normalize it with [mergeLegacyReports]. */
internal fun decodeLegacyReports(raw: String): List<LegacyReport> {
    val response = apiJson.decodeFromString<LegacyReports>(raw)
    require(response.status == "ok")
    // Merging into an empty list applies the same filter, ordering, de-duplication and cap of 20
    // to a snapshot.
    return mergeLegacyReports(emptyList(), response.reports)
}

/** Keeps "ok" reports, newest first, one per report id (or check time), at most 20. */
internal fun mergeLegacyReports(
    current: List<LegacyReport>,
    incoming: List<LegacyReport>,
): List<LegacyReport> =
    (current + incoming).asSequence()
        .filter { it.status == "ok" }
        .sortedByDescending { checkedTime(it.checkedAt) }
        .distinctBy { it.reportId ?: it.checkedAt }
        .take(20)
        .toList()
