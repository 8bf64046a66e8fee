/*
 * Suspends while the flow's api lists the account's active render jobs.
 */
package ru.rennono.inucar.feature.tryon

suspend fun fetchActiveJobs(flow: TryOnFlow, account: String): List<RenderJob> =
    flow.api.activeJobs(account)
