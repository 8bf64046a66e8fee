/*
 * Returns the first of the owner's cached results whose render job id matches, else null.
 */
package ru.rennono.inucar.feature.tryon

internal fun findRenderedItem(resultCache: TryOnResultCache, owner: String, jobId: String): TryOnGarageItem? =
    resultCache.list(owner).firstOrNull { it.renderJobId == jobId }
