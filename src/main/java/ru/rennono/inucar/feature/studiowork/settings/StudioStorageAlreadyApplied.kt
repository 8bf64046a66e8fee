/*
 * An IOException subclass that carries a StudioAccount to whoever catches it.
 */
package ru.rennono.inucar.feature.studiowork.settings

import java.io.IOException

import ru.rennono.inucar.data.StudioAccount

internal class StudioStorageAlreadyApplied(val studio: StudioAccount) : IOException()
