package ru.rennono.inucar.feature.tryon.interior

import ru.rennono.inucar.feature.tryon.TryOnPhotos

/** Previews both images of a saved result; the first bitmap is recycled
 *  if the second one fails. */
internal fun interiorFramesReady(result: InteriorResult): InteriorFrames.Ready {
    val before = TryOnPhotos.preview(result.before, 1600)
    // If decoding `after` throws, `before` would otherwise leak, so it is recycled and the error
    // rethrown.
    return try {
        InteriorFrames.Ready(before, TryOnPhotos.preview(result.after, 1600))
    } catch (error: Exception) {
        before.recycle()
        throw error
    }
}
