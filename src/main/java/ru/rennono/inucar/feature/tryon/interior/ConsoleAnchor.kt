/*
 * Lists the two console anchor choices, Navigation and Wheel, which carry no further data.
 */
package ru.rennono.inucar.feature.tryon.interior

internal enum class ConsoleAnchor { Navigation, Wheel }
