/*
 * Identity token whose isCurrent is true only for the same instance, never for null or an equal
 * copy.
 */
package ru.rennono.inucar.feature.tryon

internal class PhotoImportRequest {
    fun isCurrent(current: PhotoImportRequest?) = this === current
}
