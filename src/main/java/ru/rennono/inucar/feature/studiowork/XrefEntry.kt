/*
 * An immutable value holding an offset, a generation and a used flag, compared field by field.
 */
package ru.rennono.inucar.feature.studiowork

internal data class XrefEntry(val offset: Int, val generation: Int, val used: Boolean)
