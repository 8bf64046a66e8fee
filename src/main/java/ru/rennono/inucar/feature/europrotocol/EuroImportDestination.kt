/*
 * Two fixed import destinations, Garage and Documents, for exhaustive when checks.
 */
package ru.rennono.inucar.feature.europrotocol

enum class EuroImportDestination { Garage, Documents }
