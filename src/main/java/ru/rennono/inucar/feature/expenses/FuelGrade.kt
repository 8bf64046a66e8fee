/*
 * Fuel grades, each with a lowercase wire string that breaks ties between main grades.
 */
package ru.rennono.inucar.feature.expenses

enum class FuelGrade(val wire: String) { Ai92("ai92"), Ai95("ai95"), Ai98("ai98"), Ai100("ai100"), Diesel("diesel"), Gas("gas"), Electric("electric") }
