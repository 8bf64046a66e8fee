/*
 * Pairs a target state with its list of candidate mask points.
 */
package ru.rennono.inucar.feature.tryon

data class LiveTargetChoices(
    val state: LiveTarget,
    val choices: List<LocalMaskPoint>,
)
