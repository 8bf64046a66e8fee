/*
 * Reads the whole file into memory at once and returns its bytes.
 */
package ru.rennono.inucar.feature.studiowork

import java.io.File

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.readSignaturePdf(file: File): ByteArray = file.readBytes()
