/*
 * Client counts filled by studioClientsOverview: all, new this month, buyers, repeat buyers.
 */
package ru.rennono.inucar.feature.studiowork

data class StudioClientsOverview(val total: Int, val newThisMonth: Int, val buyers: Int, val repeat: Int)
