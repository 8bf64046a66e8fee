/*
 * Function object that returns the store's attachment file for a key, or null.
 */
package ru.rennono.inucar.feature.studiowork

import java.io.File

internal class ReplaceBookAttachment(private val store: StudioBookStore):
    (String) -> File? {
    override fun invoke(key: String) = store.attachment(key)
}
