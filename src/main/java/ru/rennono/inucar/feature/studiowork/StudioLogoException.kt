/*
 * Exception type, an IOException that carries a StudioLogoProblem as the reason for rejecting a
 * logo.
 */
package ru.rennono.inucar.feature.studiowork

import java.io.IOException

internal class StudioLogoException(val reason: StudioLogoProblem) : IOException()
