/*
 * Groups five separate strings into one immutable data value with generated equality and copying.
 */
package ru.rennono.inucar.feature.handbook

data class GuideContentsCopy(
    val flatTire: String,
    val accident: String,
    val documents: String,
    val insurance: String,
    val warningTriangle: String
)
