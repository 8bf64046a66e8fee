/*
 * Each invocation runs the stored query against the stored reference index.
 */
package ru.rennono.inucar.feature.service

internal class ServiceLookup(private val query: ServiceQuery, private val index: ServiceReferenceIndex) {

    suspend operator fun invoke(): ServiceResult = query.findIn(index)

}
