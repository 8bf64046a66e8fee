/*
 * Pairs a DetailPlace with a name, which defaults to empty.
 */
package ru.rennono.inucar.feature.service

data class DetailingPlaceSuggestion(val place: DetailPlace, val name: String = "")
