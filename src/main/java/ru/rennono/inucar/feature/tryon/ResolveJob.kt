package ru.rennono.inucar.feature.tryon

/** Looks up the render job for the given pair of ids. */
suspend fun resolveJob(
    api: TryOnApi,
    appVersionId: String,
    garageVersionKey: String,
): RenderJob = api.job(appVersionId, garageVersionKey)
