package ru.rennono.inucar.feature.studiowork

import java.io.File

/**
 * A recognition photo with its source and capture [generation].
 */
internal data class StudioRecognitionPhoto(
    val file: File,
    val source: StudioRecognitionSource,
    val generation: Int,
)
