package ru.rennono.inucar.feature.service

/** Запрос к справочнику обслуживания: марка, модель и необязательные год, поколение и объём двигателя. */
data class ServiceQuery(
    val make: String,
    val model: String,
    val year: Int? = null,
    val generation: String? = null,
    val engineLiters: Double? = null,
) {
    /**
     * The schedule is looked up by make and model only; year, generation and engine volume narrow
     * only the supplies.
     */
    fun findIn(index: ServiceReferenceIndex): ServiceResult = ServiceResult(
        schedule = index.findSchedule(make, model),
        variants = supplyPackages(index.findSupplies(make, model, year, generation, engineLiters)),
    )
}
