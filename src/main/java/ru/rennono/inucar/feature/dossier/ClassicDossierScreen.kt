/*
 * Turns backend dossier JSON into the classic dossier screen. classicStatus reduces one section
 * object to a ClassicStatus, and classicStateKind and classicStateMessage map that status to a
 * design state kind and a string resource. The section tables set which sections are visible,
 * their order and their group headings. ClassicDossierScreen first passes the debug-entry check,
 * then resolves the market subject and the offline flag, and renders ClassicDossierPage inside a
 * key block.
 */
package ru.rennono.inucar.feature.dossier

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.ApplicationInfo
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.platform.LocalContext
import kotlinx.serialization.json.JsonObject
import ru.rennono.inucar.R
import ru.rennono.inucar.data.VehicleInfo
import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.ui.design.InUCarStateKind

const val CLASSIC_DOSSIER_FLAG = "ui-test-dossier-classic"

fun classicStateKind(status: ClassicStatus, sourceOffline: Boolean = false): InUCarStateKind? =
    when (status) {
        ClassicStatus.Busy -> InUCarStateKind.Loading
        ClassicStatus.Silent -> InUCarStateKind.Error
        // Awaiting is the only status whose kind depends on sourceOffline: with true it gives
        // Offline, otherwise Empty.
        ClassicStatus.Awaiting -> if (sourceOffline) InUCarStateKind.Offline else InUCarStateKind.Empty
        // Findings has no state kind and yields null.
        ClassicStatus.Findings -> null
        ClassicStatus.Empty,
        ClassicStatus.NotCovered,
        ClassicStatus.Idle,
        ClassicStatus.Limit,
        -> InUCarStateKind.Empty
    }

fun classicStateMessage(kind: String, status: ClassicStatus, elapsed: Int = 0): Int? =
    when (status) {
        // Checks run from the largest elapsed down, so the first match wins: elapsed 70 gives the
        // long message for any kind, 10 with "insurance" gives slow_timed, and 3 with "insurance"
        // gives slow.
        ClassicStatus.Busy -> when {
            elapsed >= 60 -> R.string.garage_classic_asking_long
            elapsed >= 5 && kind == "insurance" -> R.string.garage_classic_asking_slow_timed
            elapsed >= 5 -> R.string.garage_classic_asking_timed
            kind == "insurance" -> R.string.garage_classic_asking_slow
            else -> R.string.garage_classic_asking
        }
        ClassicStatus.Silent -> R.string.garage_check_unavailable
        ClassicStatus.NotCovered -> R.string.garage_classic_no_source_body
        // Only the "marketValue" kind gets its own empty text; every other kind shares the generic
        // empty body.
        ClassicStatus.Empty -> if (kind == "marketValue") R.string.garage_valuation_empty_listings else R.string.garage_classic_empty_body
        ClassicStatus.Idle -> R.string.garage_classic_idle_body
        ClassicStatus.Awaiting -> R.string.garage_classic_awaiting_body
        ClassicStatus.Limit -> R.string.garage_classic_limit_note
        ClassicStatus.Findings -> null
    }

// Renders only in debuggable builds whose activity was launched with the classic-dossier flag.
@Composable
fun ClassicDossierScreen(
    dossier: JsonObject?,
    title: Int,
    showRussianServices: Boolean,
    local: LocalRecords,
    accessToken: suspend () -> String?,
    vehicle: VehicleInfo? = null,
    vehicleId: String? = null,
    offline: Boolean? = null,
    isCurrent: () -> Boolean = { true },
    manualFixture: String? = null,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // Returns before any other composable call, so nothing renders when the entry check fails.
    if (!garageDebugEntry(context, CLASSIC_DOSSIER_FLAG)) return
    val marketSubject = classicDossierSubject(vehicle, dossier)
        ?.takeIf { validClassicMarketSubject(it) }
    // An explicit offline argument wins, and rememberVehicleCheckOffline is called only when
    // offline is null.
    val classicOffline = offline ?: rememberVehicleCheckOffline(false)
    // When any of these values changes, the page's remembered state is dropped and rebuilt, for
    // example on switching to a dossier with a different id or VIN.
    key(
        local,
        dossier?.textAt("id"),
        dossier?.textAt("vin"),
        dossier?.textAt("purpose"),
        vehicleId,
        vehicle?.vin,
        showRussianServices,
    ) {
        ClassicDossierPage(
            dossier,
            title,
            showRussianServices,
            local,
            marketSubject,
            vehicleId,
            vehicle,
            classicOffline,
            isCurrent,
            manualFixture,
            onBack,
        )
    }
}

/**
 * linkedMapOf keeps insertion order, and that order survives filtering into the visible sections.
 */
val classicSections: Map<String, Int> = linkedMapOf(
    "identity" to R.string.garage_classic_passport, "theft" to R.string.garage_classic_theft,
    "restrictions" to R.string.garage_classic_restrictions, "liens" to R.string.garage_classic_liens,
    "ownership" to R.string.garage_classic_owners, "accidents" to R.string.garage_classic_accidents,
    "inspections" to R.string.garage_classic_inspections, "mileage" to R.string.garage_classic_mileage,
    "fines" to R.string.garage_classic_fines, "insurance" to R.string.garage_classic_insurance,
    "listings" to R.string.garage_classic_listings, "marketValue" to R.string.garage_classic_valuation,
    "recalls" to R.string.garage_classic_recalls
)

/**
 * Rules apply top-down. Owned always hides identity, even with Russian services on; with Russian
 * services every other section shows; otherwise only identity and recalls remain. For example,
 * owned=true and showRussianServices=false leaves only recalls.
 */
fun classicVisibleSections(showRussianServices: Boolean, owned: Boolean): Map<String, Int> =
    classicSections.filterTo(LinkedHashMap()) { (key, _) ->
        when {
            owned && key == "identity" -> false
            showRussianServices -> true
            key == "identity" || key == "recalls" -> true
            else -> false
        }
    }

/**
 * Each group lists section keys under a heading resource, and the first group has a null heading.
 */
val classicSectionGroups: List<ClassicSectionGroup> = listOf(
    ClassicSectionGroup(null, listOf("identity")),
    ClassicSectionGroup(R.string.garage_dossier_group_blockers, listOf("theft", "restrictions", "liens")),
    ClassicSectionGroup(R.string.garage_dossier_group_history, listOf("ownership", "accidents", "inspections", "mileage")),
    ClassicSectionGroup(R.string.garage_dossier_group_papers, listOf("fines", "insurance")),
    ClassicSectionGroup(R.string.garage_dossier_group_sale, listOf("listings", "marketValue")),
    ClassicSectionGroup(R.string.garage_dossier_group_model, listOf("recalls")),
)

fun classicStatus(section: JsonObject?): ClassicStatus {
    // Rows take precedence over status: any rows give Findings even if status says "error". A null
    // section or an unknown or missing status falls through to Idle.
    if (classicRows(section).isNotEmpty()) return ClassicStatus.Findings
    return when (section?.textAt("status")) {
        "available", "partial" -> ClassicStatus.Empty
        "notCovered" -> ClassicStatus.NotCovered
        "awaitingSource", "offline" -> ClassicStatus.Awaiting
        "pending", "busy" -> ClassicStatus.Busy
        "unavailable", "error" -> ClassicStatus.Silent
        "quota", "limited" -> ClassicStatus.Limit
        else -> ClassicStatus.Idle
    }
}
