/*
 * Enumerates the seven part kinds that SupplyPart can recognise from names.
 */
package ru.rennono.inucar.feature.service

enum class SupplyPartKind { OilFilter, AirFilter, CabinFilter, FuelFilter, FrontPads, RearPads, SparkPlug }
