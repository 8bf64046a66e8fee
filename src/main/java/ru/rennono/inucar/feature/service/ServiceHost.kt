package ru.rennono.inucar.feature.service

/**
 * App-layer capabilities injected into the self-contained Service module, so Service code never
 * reaches platform services itself.
 *
 * Every hook defaults to null/empty, so anything not wired simply degrades that one action.
 */
data class ServiceHost(
    /** Open the Fleet edit sheet for a vehicle. Null ⇒ not wired. */
    val editVehicle: ((String) -> Unit)? = null,
    /** Open the Fleet read sheet for a vehicle. Null ⇒ the card is not tappable. */
    val openVehicle: ((String) -> Unit)? = null,
    /** Open the Service's vehicle numbers editor for a vehicle. Null ⇒ not wired. */
    val editVehicleNumbers: ((String) -> Unit)? = null,
    /** Load and stage a VIN for a vehicle. Null ⇒ no VIN loading. */
    val loadVin: (suspend (vehicleId: String, make: String?) -> Unit)? = null,
    /** A car's VIN fill state for the Service hub. Null ⇒ no status line. */
    val vinStatus: ((vehicleId: String, vin: String?) -> ServiceVinStatus?)? = null,
    /**
     * A tick from the Nav host requesting a return to the Service root. A counter rather than a
     * boolean, so a repeated request still fires.
     */
    val resetHubRequest: Long = 0L,
    /** One-shot consumer for [resetHubRequest]. */
    val consumeHubReset: (() -> Unit)? = null,
    /** Ask the platform for the notification permission; the callback receives the grant result. */
    val requestNotifications: ((onResult: (Boolean) -> Unit) -> Unit)? = null,
    /** Ask the platform for the camera permission; the callback receives the grant result. */
    val requestCamera: ((onResult: (Boolean) -> Unit) -> Unit)? = null,
    /** Whether the session that started some work is still the current one when that work returns. */
    val isCurrent: () -> Boolean = { true },
    /** Whether document reminders are enabled. */
    val documentReminders: Boolean = true,
    /** Whether the own-papers projection is shown locked. */
    val papersLocked: Boolean = false,
    /** Arm the unlock prompt for the own-papers projection; the callback receives whether it unlocked. */
    val unlockPapers: ((kotlin.Int, onResult: (Boolean) -> Unit) -> Unit)? = null,
    /** Whether the system credential is the unlock factor in use. */
    val usesSystemCredential: Boolean = false,
    /**
     * A tick from the Nav host requesting that the current vehicle's log opens. A tick, not a
     * boolean, for the same reason [resetHubRequest] is one.
     */
    val openLogRequest: Long = 0L,
    /** The one-shot consumer for [openLogRequest] — mirrors [consumeHubReset]. */
    val consumeLogRequest: (() -> Unit)? = null,
    /** The hint the inline "Edit car" prompt prefills. Null ⇒ no hint. */
    val vehicleHint: ServiceVehicleHint? = null,
    /** Open the work orders of a company. Null ⇒ hidden. */
    val openWorkOrders: ((companyId: String) -> Unit)? = null
)
