/*
 * Reads one photo through the store and returns it as a single-entry map under name.
 */
package ru.rennono.inucar.feature.studiowork

import java.io.File

internal class AddInspectionPhotoFiles(
    private val name: String,
    private val store: StudioBookStore,
    private val photo: File
) {
    operator fun invoke(): Map<String, ByteArray> = mapOf(name to store.readStudioPhoto(photo))
}
