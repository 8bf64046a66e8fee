/*
 * Holds image bytes, picks a MIME type and extension from their leading signature bytes, and
 * builds a random file name.
 */
package ru.rennono.inucar.feature.tryon

import android.net.Uri
import java.util.UUID

class ExportImage(val bytes: ByteArray, val contentUri: Uri? = null) {
    val mime =
        when {
            bytes.size >= 8 && bytes[0] == 0x89.toByte() && bytes.copyOfRange(1, 4).decodeToString() == "PNG" -> "image/png"
            // Bytes 8 to 11 spelling WEBP mean WebP; any other input, including short arrays,
            // falls back to JPEG.
            bytes.size >= 12 && bytes.copyOfRange(8, 12).decodeToString() == "WEBP" -> "image/webp"
            else -> "image/jpeg"
        }
    private val extension =
        when (mime) {
            "image/png" -> "png"
            "image/webp" -> "webp"
            else -> "jpg"
        }
    val name = "InUCar-${UUID.randomUUID()}.$extension"
}
