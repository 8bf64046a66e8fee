/*
 * Decodes a captured page, turning a null decode result into a failed Result.
 */
package ru.rennono.inucar.feature.papers.documents

internal fun decodeCapturedPage(capture: ScanCapture) =
    runCatching { checkNotNull(decodePaperImage(capture.bytes)) }
