/*
 * Carries the InteriorFailure reason that made renderInterior give up.
 */
package ru.rennono.inucar.feature.tryon

class InteriorRenderException(val failure: InteriorFailure) : Exception()
