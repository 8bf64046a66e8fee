/*
 * Holds a year value with two flags and no behaviour.
 */
package ru.rennono.inucar.feature.papers.documents

data class StatedYear(val value: Int, val ambiguous: Boolean, val decoded: Boolean)
