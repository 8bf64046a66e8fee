/*
 * Holds the raw text of a car form, reports its first validation problem and turns a valid draft
 * into a StudioCar; callers should check error first, since toCar throws on any error.
 */
package ru.rennono.inucar.feature.studiowork

import java.time.Instant

internal data class StudioCarDraft(
    val clientId: String?,
    val brand: String,
    val model: String,
    val year: String,
    val plate: String,
    val vin: String,
    val mileage: String,
    val color: String
) {
    /**
     * Checks run in order and only the first failure is reported, so a missing owner hides a blank
     * name.
     */
    val error: StudioCarError?
        get() = when {
            clientId == null -> StudioCarError.Owner
            // The name passes if either brand or model has text.
            brand.isBlank() && model.isBlank() -> StudioCarError.CarName
            // An empty year passes; "1899" or "abc" gives Year, while "2024" passes.
            year.isNotEmpty() && year.toIntOrNull()?.takeIf { it in 1900..2100 } == null ->
                StudioCarError.Year
            else -> null
        }

    /**
     * createdAt and photoFileName come from previous when given, so an edit keeps them; mileage is
     * clamped to 0..2,000,000 and the VIN keeps at most 17 uppercased letters or digits.
     */
    fun toCar(previous: StudioCar?, id: String, now: Instant): StudioCar {
        check(error == null)
        val resolvedClientId = checkNotNull(clientId)
        return StudioCar(
            id = id,
            clientID = resolvedClientId,
            createdAt = previous?.createdAt ?: now,
            brand = brand.trim(),
            model = model.trim(),
            year = year.toIntOrNull(),
            plate = studioNormalizePlate(plate),
            vin = vin.uppercase()
                .filter(Char::isLetterOrDigit)
                .take(17),
            mileageKm = mileage.toLongOrNull()?.coerceIn(0L, 2_000_000L),
            color = color.trim(),
            // Фото переносится из прежней записи.
            photoFileName = previous?.photoFileName
        )
    }
}
