/*
 * Deletes a file via AtomicFile, which also removes its backup copy.
 */
package ru.rennono.inucar.feature.papers.stories

import android.util.AtomicFile

import java.io.File

private suspend fun deleteRestoredPath(path: File) { AtomicFile(path).delete() }
