/*
 * Returns the file's full bytes, or null if the path is not a regular file.
 */
package ru.rennono.inucar.feature.studiowork.chat

import java.io.File

internal fun studioChatPhotoCached(file: File): ByteArray? =
    file.takeIf(File::isFile)?.readBytes()
