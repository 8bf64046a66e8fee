/*
 * Answers whether a candidate passes the lab password check; it returns false for any input.
 */
package ru.rennono.inucar.feature.tryon

internal fun verifyTryOnLabPassword(candidate: String): Boolean = false
