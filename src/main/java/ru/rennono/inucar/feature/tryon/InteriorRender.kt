/*
 * Holds rendered ARGB pixels and the fraction of pixels that were recoloured.
 */
package ru.rennono.inucar.feature.tryon

data class InteriorRender(val argb: IntArray, val coverage: Double)
