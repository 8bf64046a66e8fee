/*
 * Pairs a PDF file with an ink file as one value.
 */
package ru.rennono.inucar.feature.studiowork

import java.io.File

data class StudioSignedFiles(
    val pdf: File,
    val ink: File
)
