/*
 * Orders files newest first by lastModified; missing files report zero, so they sort last.
 */
package ru.rennono.inucar.feature.studiowork.chat

import java.io.File

@Suppress("UNCHECKED_CAST")
internal class PhotoFilesNewestFirst<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((b as File).lastModified(), (a as File).lastModified())
}
