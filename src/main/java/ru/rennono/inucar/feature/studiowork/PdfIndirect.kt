/*
 * Holds an indirect object's value together with an optional stream offset.
 */
package ru.rennono.inucar.feature.studiowork

internal data class PdfIndirect(val value: PdfValue, val streamOffset: Int?)
