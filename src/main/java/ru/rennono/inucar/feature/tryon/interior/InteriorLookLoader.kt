/*
 * Loads the look from the receipts when they exist and yield one, otherwise from the guest store.
 */
package ru.rennono.inucar.feature.tryon.interior

internal class InteriorLookLoader(
    private val receipts: FileInteriorReceipts?,
    private val guestLooks: InteriorLookStore,
) {
    suspend fun load(): InteriorLook = receipts?.loadLook() ?: guestLooks.load()
}
