/*
 * Signals a downloaded document that failed its hash or PDF check.
 */
package ru.rennono.inucar.feature.studiowork.clientorder

import java.io.IOException

internal class StudioDocumentMismatch : IOException()
