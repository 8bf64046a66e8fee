/*
 * Wraps any Throwable as the cause of an IOException, so the original failure stays attached.
 */
package ru.rennono.inucar.feature.studiowork

import java.io.IOException

internal class StudioLogoFileException(cause: Throwable) : IOException(cause)
