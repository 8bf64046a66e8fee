/*
 * Decodes paper image bytes into a Result, so a null bitmap or a thrown error becomes a failure.
 */
package ru.rennono.inucar.feature.papers.documents

import android.graphics.Bitmap

internal fun decodePaperImageResult(bytes: ByteArray): Result<Bitmap> =
    runCatching { checkNotNull(decodePaperImage(bytes)) }
