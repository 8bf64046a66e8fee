/*
 * Resolves each cache area to a fixed subpath of the cache directory, then to a subfolder named
 * after the account directory.
 */
package ru.rennono.inucar.feature.europrotocol

import java.io.File

internal enum class EuroCacheArea(private val path: String) {
    Camera("garage-camera/europrotocol"),
    StudioShare("studio-pdf/europrotocol"),
    DedicatedShare("europrotocol-share");

    fun forAccount(cache: File, accountDirectory: File): File =
        File(File(cache, path), accountDirectory.name)
}
