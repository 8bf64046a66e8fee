/*
 * One full-to-full leg; consumption is liters per 100 km, e.g. 40 L over 500 km gives 8.0.
 */
package ru.rennono.inucar.feature.expenses

import java.time.Instant

data class FuelLeg(val grade: FuelGrade, val distance: Int, val liters: Double, val closedAt: Instant, val kopecks: Long, val suspicious: Boolean = false) { val consumption: Double get() = 100.0 * liters / distance }
