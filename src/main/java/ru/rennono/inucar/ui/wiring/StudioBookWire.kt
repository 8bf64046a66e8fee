/*
 * Declares the studio book operations a wiring may supply, each bound to the caller's WiringScope;
 * implementers override only the operations they support.
 */
package ru.rennono.inucar.ui.wiring

import androidx.compose.runtime.Composable
import ru.rennono.inucar.feature.studiowork.StudioBook
import ru.rennono.inucar.feature.studiowork.settings.StudioRestoreBundle

/** По умолчанию все операции недоступны: книги нет, ответы `false`/`null`. */
internal interface StudioBookWire {
    @Composable
    fun book(scope: WiringScope): StudioBook? = null

    suspend fun prepareLocalCopy(scope: WiringScope): Boolean = false
    suspend fun prepareServerCopy(scope: WiringScope): Boolean = false

    suspend fun readBlob(scope: WiringScope, sha: String): ByteArray? = null

    /**
     * The default returns false, so callers treat the look as unsaved; an override receives the
     * car id, job id and raw bytes.
     */
    suspend fun saveLookOnce(
        scope: WiringScope,
        carId: String,
        jobId: String,
        bytes: ByteArray,
    ): Boolean = false

    suspend fun replaceBook(scope: WiringScope, bundle: StudioRestoreBundle): Boolean = false
}
