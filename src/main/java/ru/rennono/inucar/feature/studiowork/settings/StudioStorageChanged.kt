/*
 * An IOException subclass that hands a StudioAccount to the code that catches it.
 */
package ru.rennono.inucar.feature.studiowork.settings

import java.io.IOException

import ru.rennono.inucar.data.StudioAccount

internal class StudioStorageChanged(val studio: StudioAccount) : IOException()
