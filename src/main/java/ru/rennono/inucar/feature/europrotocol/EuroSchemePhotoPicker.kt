/*
 * Bundles photo-picker state, such as chosen photos and busy and error flags, with callbacks for
 * opening, closing, capturing, picking and removing photos.
 */
package ru.rennono.inucar.feature.europrotocol

class EuroSchemePhotoPicker(
    val opened: Boolean,
    val photos: List<ByteArray>,
    val preparing: Boolean,
    val photoError: Boolean,
    val cameraError: Int?,
    val cameraAvailable: Boolean,
    val idle: Boolean,
    val open: () -> Unit,
    val close: () -> Unit,
    val camera: () -> Unit,
    val gallery: () -> Unit,
    val remove: (ByteArray) -> Unit,
)
