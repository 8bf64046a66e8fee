/*
 * The two values a StudioLogoException can report as its reason: type and tooLarge.
 */
package ru.rennono.inucar.feature.studiowork

internal enum class StudioLogoProblem { type, tooLarge }
