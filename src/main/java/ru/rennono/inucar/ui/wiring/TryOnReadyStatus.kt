package ru.rennono.inucar.ui.wiring

import ru.rennono.inucar.feature.tryon.JobStatus

/** Current server status of a render. */
internal suspend fun tryOnReadyStatus(owner: String, jobId: String): JobStatus =
    DirectoryWiring.accountApi.tryOnStatus(owner, jobId)
