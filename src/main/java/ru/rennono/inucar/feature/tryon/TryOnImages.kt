package ru.rennono.inucar.feature.tryon

import android.graphics.Bitmap

/** Longest side of a decoded project photo. */
private const val ProjectPhotoSide = 2_048

/** Longest side of a project cover. */
private const val CoverSide = 400

/**
 * Decodes a stored project photo, refusing anything over the source limit before decoding, and
 * scales it to at most [ProjectPhotoSide].
 */
internal fun maxTryOnPhotoDecodeBytes(bytes: ByteArray): Bitmap {
    require(bytes.size in 1..MaxSourceBytes)
    return TryOnPhotos.preview(bytes, ProjectPhotoSide)
}

/** Decodes a project cover at thumbnail size. */
internal fun decodeCover(bytes: ByteArray): Bitmap = TryOnPhotos.preview(bytes, CoverSide)
