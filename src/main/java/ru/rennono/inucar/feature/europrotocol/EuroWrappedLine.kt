/*
 * Immutable value pair of a text line and a separator string.
 */
package ru.rennono.inucar.feature.europrotocol

data class EuroWrappedLine(val text: String, val separator: String)
