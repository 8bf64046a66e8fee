/*
 * Holds an export file together with a Boolean isCurrent check.
 */
package ru.rennono.inucar.feature.studiowork.settings

import java.io.File

internal class StudioPendingExport(val file: File, val isCurrent: () -> Boolean)
