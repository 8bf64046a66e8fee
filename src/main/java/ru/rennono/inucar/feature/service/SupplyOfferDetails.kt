/*
 * Bundles a supplies offer type with integer names and an engine-fit flag.
 */
package ru.rennono.inucar.feature.service

data class SupplyOfferDetails(
    val type: SuppliesOffer,
    val names: List<Int> = emptyList(),
    val fitsEngine: Boolean = false,
)
