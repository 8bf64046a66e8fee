/*
 * Device storage is always allowed; server storage only with consent.
 */
package ru.rennono.inucar.feature.studiowork.settings

internal fun canChooseStorage(target: StudioStorage, consent: Boolean): Boolean =
    target == StudioStorage.Device || target == StudioStorage.Server && consent
