package ru.rennono.inucar.feature.studiowork

import androidx.compose.runtime.ProduceStateScope
import java.io.File

/** Publishes a failed photo attachment load to the produced state. */
internal suspend fun studioDamagePhotoPreviewFailure(
    scope: ProduceStateScope<Result<File>>, e: Throwable
) {
    // Replaces any earlier result, so the preview shows the failure.
    scope.value = Result.failure(e)
}
