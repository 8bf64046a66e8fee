/*
 * In-memory pairing of an import target with a driver candidate and a documents flag.
 */
package ru.rennono.inucar.feature.europrotocol

data class PendingEuroDriverImport(
    val target: EuroImportTarget,
    val candidate: EuroDriverImport,
    val usesDocuments: Boolean,
)
