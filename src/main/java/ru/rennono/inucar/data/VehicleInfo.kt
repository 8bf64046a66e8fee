package ru.rennono.inucar.data

import kotlinx.serialization.Serializable

/**
 * Сведения об автомобиле. Все поля **необязательны**.
 */
@Serializable
data class VehicleInfo(
    /** Версия формата записи. */
    val v: Int = 1,
    /** Когда карточка создана — эпоха мс. */
    val createdAtMs: Long? = null,
    /** Короткое имя автомобиля. */
    val nickname: String? = null,
    /** Марка. */
    val brand: String? = null,
    /** Модель. */
    val modelName: String? = null,
    /** Год выпуска. */
    val year: Int? = null,
    /** Поколение / платформа, свободный текст. */
    val generation: String? = null,
    /** Кузов в сыром виде или null. */
    val bodyStyleRaw: String? = null,
    /** Цвет кузова, свободный текст. */
    val colorName: String? = null,
    /** VIN. */
    val vin: String? = null,
    /** Госномер. */
    val plate: String? = null,
    /** Текущий пробег, км. */
    val mileageKm: Int? = null,
    /** Объём двигателя, литры. */
    val engineLiters: Double? = null,
    /** Цена покупки в рублях. */
    val purchasePriceRubles: Long? = null,
    /** Дата покупки — эпоха мс. */
    val purchasedAtMs: Long? = null,
    /** Пробег на дату покупки, км. */
    val purchaseOdometerKm: Int? = null,
    /** Маркеры кузова — СТРОКА. См. [marks]. */
    val bodyMarks: String? = null,
    /** Слои защиты — СТРОКА. См. [layers]. */
    val protection: String? = null,
    /** SHA-256 выбранного фото автомобиля или null. */
    val photoSha256: String? = null,
    /** Последний полный VIN или null. */
    val lastFullVin: String? = null,
    /** Последний номер автомобиля или null. */
    val lastVehicleNumber: String? = null,
) {
    /** «Марка Модель» для заголовков; пустые части пропускаются. */
    val makeAndModel: String
        get() = listOfNotNull(brand, modelName)
            .filter { it.isNotBlank() }
            .joinToString(" ")

    /** [bodyMarks] как список. */
    fun marks(): List<BodyMark> = decodeBook(bodyMarks, BodyMark.serializer())

    /** [protection] как список. См. [marks]. */
    fun layers(): List<ProtectionLayer> = decodeBook(protection, ProtectionLayer.serializer())

    /** Первый распознанный номер: [vin], затем [lastVehicleNumber], затем [lastFullVin]. */
    internal fun previousFullVin(): String? =
        recognizedNumber(vin) ?: recognizedNumber(lastVehicleNumber) ?: recognizedNumber(lastFullVin)
}
