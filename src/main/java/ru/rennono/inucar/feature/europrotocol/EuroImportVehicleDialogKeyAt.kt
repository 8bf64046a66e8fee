package ru.rennono.inucar.feature.europrotocol

// Maps a list index to the key of the item at that position.
internal class EuroImportVehicleDialogKeyAt<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * index must be within items, or items[index] throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
