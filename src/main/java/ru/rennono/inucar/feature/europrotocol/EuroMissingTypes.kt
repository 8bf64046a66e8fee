package ru.rennono.inucar.feature.europrotocol

import java.io.IOException

/** The calls of the two-phone exchange, one a route of the invite server. */
enum class EuroOperation { Create, Join, Write, Read, Delete }

/** The server had no usable answer for the invite. */
class EuroInviteUnavailable : IOException("Europrotocol invite unavailable")

/** Garage and papers facts that can fill a driver form. */
enum class EuroDriverImportField(val source: EuroDriverImportSource) {
    Owner(EuroDriverImportSource.Owner),
    Vehicle(EuroDriverImportSource.Vehicle),
    Vin(EuroDriverImportSource.Vehicle),
    Plate(EuroDriverImportSource.Vehicle),
    Registration(EuroDriverImportSource.Documents),
    Insurer(EuroDriverImportSource.Documents),
    Policy(EuroDriverImportSource.Documents),
    PolicyEnd(EuroDriverImportSource.Documents),
    Driver(EuroDriverImportSource.Driver),
    Address(EuroDriverImportSource.Driver),
    OwnerAddress(EuroDriverImportSource.Owner),
    BirthDate(EuroDriverImportSource.Driver),
    License(EuroDriverImportSource.Driver),
    LicenseDate(EuroDriverImportSource.Driver),
    Telephone(EuroDriverImportSource.Driver),
    ;

    /** The driver's value of this field. */
    fun get(driver: EuroDriver): String = when (this) {
        Owner -> driver.owner
        Vehicle -> driver.vehicle
        Vin -> driver.vin
        Plate -> driver.plate
        Registration -> driver.registration
        Insurer -> driver.insurer
        Policy -> driver.policy
        PolicyEnd -> driver.policyEnd
        Driver -> driver.driver
        Address -> driver.address
        OwnerAddress -> driver.ownerAddress
        BirthDate -> driver.birthDate
        License -> driver.license
        LicenseDate -> driver.licenseDate
        Telephone -> driver.telephone
    }

    /** The driver with this field set to [value]. */
    fun set(driver: EuroDriver, value: String): EuroDriver = when (this) {
        Owner -> driver.copy(owner = value)
        Vehicle -> driver.copy(vehicle = value)
        Vin -> driver.copy(vin = value)
        Plate -> driver.copy(plate = value)
        Registration -> driver.copy(registration = value)
        Insurer -> driver.copy(insurer = value)
        Policy -> driver.copy(policy = value)
        PolicyEnd -> driver.copy(policyEnd = value)
        Driver -> driver.copy(driver = value)
        Address -> driver.copy(address = value)
        OwnerAddress -> driver.copy(ownerAddress = value)
        BirthDate -> driver.copy(birthDate = value)
        License -> driver.copy(license = value)
        LicenseDate -> driver.copy(licenseDate = value)
        Telephone -> driver.copy(telephone = value)
    }
}

/** Where a recognised scan line goes. */
enum class EuroScanField {
    LastName, Phone, LicensePlate;

    /** The driver with the recognised [value] in this field, cut to the form's limit. */
    fun applyTo(driver: EuroDriver, value: String): EuroDriver = when (this) {
        LastName -> driver.copy(driver = value.euroLimit(480))
        Phone -> driver.copy(telephone = value.euroLimit(25))
        LicensePlate -> driver.copy(plate = value.euroLimit(12))
    }
}

/** Road templates of the sketch editor. */
enum class EuroRoadPreset {
    Straight, Crossroads, Tee, Roundabout;

    /** The road edges this template draws, in sketch fractions. */
    val roads: List<List<EuroPoint>>
        get() = when (this) {
            Straight -> listOf(
                listOf(EuroPoint(0.05, 0.4), EuroPoint(0.95, 0.4)),
                listOf(EuroPoint(0.05, 0.6), EuroPoint(0.95, 0.6)),
            )
            Crossroads -> listOf(
                listOf(EuroPoint(0.05, 0.4), EuroPoint(0.4, 0.4), EuroPoint(0.4, 0.05)),
                listOf(EuroPoint(0.6, 0.05), EuroPoint(0.6, 0.4), EuroPoint(0.95, 0.4)),
                listOf(EuroPoint(0.05, 0.6), EuroPoint(0.4, 0.6), EuroPoint(0.4, 0.95)),
                listOf(EuroPoint(0.6, 0.95), EuroPoint(0.6, 0.6), EuroPoint(0.95, 0.6)),
            )
            Tee -> listOf(
                listOf(EuroPoint(0.05, 0.4), EuroPoint(0.95, 0.4)),
                listOf(EuroPoint(0.05, 0.6), EuroPoint(0.4, 0.6), EuroPoint(0.4, 0.95)),
                listOf(EuroPoint(0.6, 0.95), EuroPoint(0.6, 0.6), EuroPoint(0.95, 0.6)),
            )
            Roundabout -> listOf(0.3, 0.12).map { radius ->
                (0..24).map { step ->
                    val angle = 2 * Math.PI * step / 24
                    EuroPoint(0.5 + radius * Math.cos(angle), 0.5 + radius * Math.sin(angle))
                }
            }
        }
}

/** One sheet of the paper form: the front for [role], or its reverse with [reverseDriver]. */
data class EuroPaperPage(val role: EuroRole, val reverseDriver: EuroDriver? = null)

/** Whether a draft may be stored; [Failed] says why not. */
sealed interface EuroDraftSaveVerdict {
    data object Ok : EuroDraftSaveVerdict
    data class Failed(val reason: String) : EuroDraftSaveVerdict
}

/** Digits of a Russian phone number without the country prefix, plus one. */
const val EURO_PHONE_LENGTH = 11

/** One user-perceived character (extended grapheme cluster) per match. */
val euroGraphemes: Regex = Regex("\\X")

/** Whether [value] is a real calendar date written as dd.MM.yyyy. */
fun euroDate(value: String): Boolean = try {
    java.time.LocalDate.parse(
        value,
        java.time.format.DateTimeFormatter.ofPattern("dd.MM.uuuu")
            .withResolverStyle(java.time.format.ResolverStyle.STRICT),
    )
    true
} catch (e: java.time.format.DateTimeParseException) {
    false
}

/** Cuts a form value to [limit] characters without splitting a character in two. */
fun String.euroLimit(limit: Int): String =
    euroGraphemes.findAll(this).take(limit).joinToString("") { it.value }

/**
 * Turns a captured JPEG into a photo record: taken at its EXIF time (else [fallback]), placed at the
 * location fix nearest to that moment within two minutes (else the photo's own GPS tag, else none).
 */
internal fun captureEuroPhoto(
    file: java.io.File,
    kind: EuroPhotoKind,
    fallback: Long,
    locations: List<EuroGeoFix>,
): Pair<EuroPhoto, ByteArray> {
    val bytes = file.readBytes()
    require(bytes.size in 3..(32 * 1024 * 1024) && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte()) { "Not a JPEG" }
    val exif = runCatching { androidx.exifinterface.media.ExifInterface(bytes.inputStream()) }.getOrNull()
    val takenAt = exif?.dateTimeOriginal ?: fallback
    val fix = locations
        .filter { kotlin.math.abs(it.at - takenAt) <= 120_000 }
        .minWithOrNull(compareBy<EuroGeoFix>({ kotlin.math.abs(it.at - takenAt) }, { it.accuracy }))
    val tagged = exif?.latLong
    val photo = EuroPhoto(
        kind = kind,
        takenAt = takenAt,
        latitude = fix?.latitude ?: tagged?.getOrNull(0),
        longitude = fix?.longitude ?: tagged?.getOrNull(1),
    )
    return photo to bytes
}
