/*
 * A lat and lon pair; as a data class it compares by value.
 */
package ru.rennono.inucar.feature.studiowork.settings

data class StudioProfilePoint(val lat: Double, val lon: Double)
