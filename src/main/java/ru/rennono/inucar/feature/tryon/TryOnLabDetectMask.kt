/*
 * Gets the mask by asking the frame's bitmap to detect it around the selected point.
 */
package ru.rennono.inucar.feature.tryon

internal fun tryOnLabDetectMask(
    current: LabPhotoFrame,
    selected: LocalMaskPoint,
): LabPhotoMask = current.bitmap.detectLabPhotoMask(selected)
