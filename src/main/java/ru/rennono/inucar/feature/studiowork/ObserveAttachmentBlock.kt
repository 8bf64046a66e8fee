/*
 * Writes an attachment blob to a local file through the store, returning that file only if the
 * store's owner is current both before and after writing; otherwise null.
 */
package ru.rennono.inucar.feature.studiowork

internal class ObserveAttachmentBlock(private val store: StudioBookStore, private val sha: String, private val bytes: ByteArray) {
    fun run(): java.io.File? {
        var local: java.io.File? = null
        if (store.isOwnerCurrent.invoke()) {
            val produced = store.materializeBlob(sha, bytes)
            if (produced != null && store.isOwnerCurrent.invoke()) {
                local = produced
            }
        }
        return local
    }
}
