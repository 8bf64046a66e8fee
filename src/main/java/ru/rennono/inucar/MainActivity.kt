/*
 * Declares one file-private string key and two internal lists of launch extra names, one for
 * previews and fixtures and one for the garage and vehicle report fixtures. Both lists are plain
 * immutable lists of string keys.
 */
package ru.rennono.inucar

/**
 * Being a top-level private const, this key is visible only within this file and is inlined at
 * compile time.
 */
private const val SIDEBAR_COLLAPSED = "inucar_sidebar_collapsed"

/** Debug-only launch extras for previews and fixtures. */
internal val debugPreviewExtras =
    listOf(
        "CONFIG_FILM_SCOPE",
        "CONFIG_WHEEL_SCOPE",
        "TRYON_DEVELOPER_MODE",
        "TRYON_PHOTO_PREVIEW",
        "PHOTO_RECOLOR_FILM_INDEX",
        "TRYON_LOCAL_FIXTURES",
        "TRYON_LIVE_PREVIEW",
        "TRYON_LIVE_DEMO",
        "TRYON_LAB_WORKSHOP",
        "TRYON_JOURNAL_RESULT_FIXTURE",
        "BRANCH07_DEVICE_PROBE",
        "STUDIOS_DEMO",
        "STUDIOS_TRIAL_DEMO",
        "vehicle-check-fixture-id",
        "ui-test-interior-fixture",
    )

/** Debug-only launch extras for the garage and vehicle report fixtures. */
internal val debugGarageExtras =
    listOf(
        "ui-test-local-fixtures",
        "ui-test-vehicle-report",
        "ui-test-dossier-classic",
        "ui-test-garage-live",
        "ui-test-dossier-check-consent",
        "ui-test-vehicle-report-queue-offline",
        "ui-test-vehicle-report-queue-limit",
        "ui-test-vehicle-report-queue-pending",
        "ui-test-vehicle-report-queue-databases",
    )
