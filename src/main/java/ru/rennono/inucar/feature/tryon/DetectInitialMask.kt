/*
 * Chooses the starting mask: demo mode uses the frame's bundled mask; otherwise the mask is
 * detected from its bitmap.
 */
package ru.rennono.inucar.feature.tryon

internal fun detectInitialMask(demo: Boolean, current: LabPhotoFrame): LabPhotoMask = if (demo) {
    labDemoMask(current.bundledMask)
} else {
    current.bitmap.detectLabPhotoMask(null)
}
