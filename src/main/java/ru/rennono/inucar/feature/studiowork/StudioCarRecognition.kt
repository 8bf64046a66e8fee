/*
 * Turns a vehicle recognition result into edits of a brand/model form. The remote report is
 * preferred, and the local recognizer runs only when the remote call returns null; its result is
 * then mapped into the same report shape. A report for a superseded photo generation is dropped.
 * Otherwise cleaned text fills only blank fields, and an outcome is chosen for the user.
 */
package ru.rennono.inucar.feature.studiowork

import ru.rennono.inucar.feature.tryon.TryOnRecognitionStatus
import ru.rennono.inucar.feature.tryon.TryOnVehicleReport

/**
 * Evaluates to 6,291,456, which is 6 MiB when counted in bytes.
 */
const val StudioRecognitionJpegLimit: Int = 6 * 1024 * 1024

/** Tries remote recognition first; the local result is the fallback. */
suspend fun studioRecognitionWithFallback(
  source: StudioRecognitionSource,
  recognizeRemotely: suspend () -> StudioRecognitionReport?,
  recognizeLocally: suspend () -> TryOnVehicleReport,
): StudioRecognitionReport =
  recognizeRemotely() ?: recognizeLocally().let { local ->
    StudioRecognitionReport(
      source = source,
      status =
        when (local.status) {
          // Enum statuses become the same strings that applyStudioRecognition checks, so a local
          // NeedsConfirmation or NeedsCorrection leads to the confirm outcome.
          TryOnRecognitionStatus.NeedsConfirmation -> "needs_confirmation"
          TryOnRecognitionStatus.NeedsCorrection -> "needs_correction"
          TryOnRecognitionStatus.NotVehicle -> "not_vehicle"
          TryOnRecognitionStatus.Unavailable -> "unavailable"
        },
      fields =
        StudioRecognitionReport.Fields(
          make = local.editableFields.make?.let { StudioRecognitionReport.Field(it) },
          model = local.editableFields.model?.let { StudioRecognitionReport.Field(it) },
        ),
      issues = local.issues,
    )
  }

/**
 * Returns null when the two generations differ, so a stale report leaves the form untouched.
 */
fun studioRecognitionForPhoto(
  requestedGeneration: Int,
  currentGeneration: Int,
  brand: String,
  model: String,
  report: StudioRecognitionReport?,
): StudioRecognitionEdit? =
  if (requestedGeneration != currentGeneration) null
  else applyStudioRecognition(brand, model, report)

/** Applies recognised values to empty form fields only (never overwrites user input). */
fun applyStudioRecognition(
  brand: String,
  model: String,
  report: StudioRecognitionReport?,
): StudioRecognitionEdit {
  val recognizedBrand = studioRecognitionText(report?.fields?.make?.value)
  val recognizedModel = studioRecognitionText(report?.fields?.model?.value)
  if (recognizedBrand == null && recognizedModel == null) {
    // With nothing usable, the form comes back unchanged, and the multiple_vehicles issue picks
    // the multiple outcome over unavailable.
    val multiple = report?.issues?.contains("multiple_vehicles") == true
    return StudioRecognitionEdit(
      brand = brand,
      model = model,
      outcome =
        if (multiple) StudioRecognitionOutcome.multiple else StudioRecognitionOutcome.unavailable,
    )
  }
  // Example: brand is blank, model is "X5", and the report has make "BMW" and model "X5 M". This
  // gives appliedBrand BMW, appliedModel null and label "BMW", so the form becomes BMW / X5.
  val appliedBrand = recognizedBrand?.takeIf { brand.isBlank() }
  val appliedModel = recognizedModel?.takeIf { model.isBlank() }
  val label = listOfNotNull(appliedBrand, appliedModel).joinToString(" ")
  val outcome =
    when {
      // An empty label means every recognised value met an already filled field.
      label.isEmpty() -> StudioRecognitionOutcome.alreadyFilled
      report?.status in listOf("needs_confirmation", "needs_correction") ->
        StudioRecognitionOutcome.confirm
      else -> StudioRecognitionOutcome.recognized
    }
  return StudioRecognitionEdit(
    brand = appliedBrand ?: brand,
    model = appliedModel ?: model,
    outcome = outcome,
    filled = label,
  )
}

/**
 * Drops control characters, trims, collapses whitespace runs to one space, keeps at most 60
 * characters and yields null if nothing remains; for example, "\tToyota   Camry " becomes "Toyota
 * Camry".
 */
private fun studioRecognitionText(text: String?): String? =
  text
    ?.filterNot(Char::isISOControl)
    ?.trim()
    ?.replace(Regex("[\\p{Z}\\s]+"), " ")
    ?.take(60)
    ?.takeIf { it.isNotEmpty() }
