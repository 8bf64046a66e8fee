package ru.rennono.inucar.feature.tryon

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Читает демо-кадр на IO-диспетчере, вне главного потока. */
internal suspend fun readDemoOnIo(
    readDemo: (android.content.Context) -> LabPhotoFrame,
    appCtx: android.content.Context,
): LabPhotoFrame = withContext(Dispatchers.IO) { readDemo(appCtx) }
