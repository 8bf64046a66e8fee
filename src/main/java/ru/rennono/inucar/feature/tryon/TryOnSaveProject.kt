/*
 * Saves the current look as a project and returns the string that projects.save produces.
 */
package ru.rennono.inucar.feature.tryon

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class TryOnSaveProject(
    private val saveTitle: Film?,
    private val defaultProjectTitle: String,
    private val projects: TryOnProjects,
    private val look: TryOnLook,
    private val vehicleId: String?,
    private val draftPhoto: File,
    private val preview: File?,
) : suspend () -> String {
    override suspend fun invoke(): String {
        // The file reads block, so they run on Dispatchers.IO before the save.
        val (bytes, localPreview) = withContext(Dispatchers.IO, TryOnReadDraft(draftPhoto, preview))
        // Brand B, code C1 and name N give the title "B · C1 · N". Without a saveTitle,
        // defaultProjectTitle is used and hex is null.
        val title = saveTitle?.let { "${it.brand} · ${it.code} · ${it.name}" } ?: defaultProjectTitle
        return projects.save(
            title,
            look,
            saveTitle?.hex,
            bytes,
            localPreview,
            vehicleId,
        )
    }
}
