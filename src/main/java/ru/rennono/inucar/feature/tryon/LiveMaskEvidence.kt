/*
 * One frame's mask result, tagged with generation, capture time and confidence.
 */
package ru.rennono.inucar.feature.tryon

data class LiveMaskEvidence(
    val generation: Long,
    val frame: Long,
    val capturedAt: Long,
    val confidence: Double,
    val target: LiveTarget,
    val hasMask: Boolean,
)
