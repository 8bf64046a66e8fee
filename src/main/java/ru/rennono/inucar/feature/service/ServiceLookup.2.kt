/*
 * Runs the service query against the reference index when invoked.
 */
package ru.rennono.inucar.feature.service

internal class ServiceLookup(private val query: ServiceQuery, private val index: ServiceReferenceIndex) {
    suspend operator fun invoke(): ServiceResult = query.findIn(index)
}
