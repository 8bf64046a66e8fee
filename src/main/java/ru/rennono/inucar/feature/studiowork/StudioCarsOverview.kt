/*
 * Immutable value grouping three integer counts, with data-class equality and copy.
 */
package ru.rennono.inucar.feature.studiowork

data class StudioCarsOverview(
  val total: Int,
  val newThisMonth: Int,
  val withLooks: Int,
)
