package ru.rennono.inucar.feature.europrotocol

// Maps a list index to the content type of the item at that position.
internal class EuroImportVehicleDialogContentTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * A null content type is passed through; index must be within items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
