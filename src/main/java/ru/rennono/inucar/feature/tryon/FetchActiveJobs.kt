/*
 * Asks the API for the render jobs still active for an account.
 */
package ru.rennono.inucar.feature.tryon

private suspend fun TryOnFlow.fetchActiveJobs(account: String): List<RenderJob> = api.activeJobs(account)
