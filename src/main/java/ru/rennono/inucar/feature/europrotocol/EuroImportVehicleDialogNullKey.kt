package ru.rennono.inucar.feature.europrotocol

// Returns null for every item.
internal object EuroImportVehicleDialogNullKey : (Any?) -> Nothing? {
    /**
     * The Nothing? return type means it can only ever return null.
     */
    override fun invoke(item: Any?): Nothing? = null
}
