package ru.rennono.inucar.feature.studiowork

import androidx.compose.runtime.ProduceStateScope
import java.io.File
import kotlinx.coroutines.flow.FlowCollector

/** Publishes each loaded photo attachment file to the produced state. */
internal class StudioDamagePhotoPreviewCollector(
    private val scope: ProduceStateScope<Result<File>>
) : FlowCollector<File> {
    /**
     * Each file overwrites the previous result, so only the latest emitted file is shown.
     */
    override suspend fun emit(value: File) {
        scope.value = Result.success(value)
    }
}
