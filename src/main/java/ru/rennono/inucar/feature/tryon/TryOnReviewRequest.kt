/*
 * Pairs a version string with a callback that takes no arguments.
 */
package ru.rennono.inucar.feature.tryon

class TryOnReviewRequest(
    val version: String,
    val request: () -> Unit
)
