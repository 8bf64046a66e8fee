/*
 * A callable wrapper that passes an image's pixels, width and height to assessLocalTargets.
 */
package ru.rennono.inucar.feature.tryon

internal object LiveTryOnSearch : (IntArray, Int, Int) -> LiveTargetChoices {
    override fun invoke(pixels: IntArray, width: Int, height: Int): LiveTargetChoices =
        assessLocalTargets(pixels, width, height)
}
