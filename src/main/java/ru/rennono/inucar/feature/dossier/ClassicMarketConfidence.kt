/*
 * Three confidence levels for Classic market figures; a month counts as thin when its count maps
 * to Low.
 */
package ru.rennono.inucar.feature.dossier

enum class ClassicMarketConfidence { Low, Medium, High }
