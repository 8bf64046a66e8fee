/*
 * Three possible directions of a market trend: rising, falling or neutral.
 */
package ru.rennono.inucar.feature.garage

enum class MarketTrendDirection { Rising, Falling, Neutral }
