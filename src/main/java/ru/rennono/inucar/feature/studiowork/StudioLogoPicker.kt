/*
 * Reads the logo behind a Uri on the IO dispatcher, waits until state.busy turns false, and then
 * passes the logo to state.changeCompanyLogo. Each failure sets logoError to a string resource id,
 * and logoReading is reset to false on every exit path.
 */
package ru.rennono.inucar.feature.studiowork

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import androidx.compose.runtime.snapshotFlow
import ru.rennono.inucar.R

internal class StudioLogoPicker(
    private val state: StudioWorkspaceState,
    private val context: Context,
    private val uri: Uri,
    private val logoError: MutableState<Int?>,
    private val logoReading: MutableState<Boolean>,
) {
    suspend fun run() {
        try {
            // Чтение и проверка логотипа в фоновом потоке.
            val logo = withContext(Dispatchers.IO) {
                // A null stream from the content resolver becomes IOException, which lands in the
                // generic read-error branch.
                context.contentResolver.openInputStream(uri)?.use { stream ->
                    studioReadLogo(stream)
                } ?: throw IOException()
            }
            // Ожидаем, пока состояние не перестанет быть занятым.
            snapshotFlow { state.busy }.first { !it }
            state.changeCompanyLogo(logo)
        } catch (e: CancellationException) {
            throw e
        } catch (e: StudioLogoException) {
            logoError.value = when (e.reason) {
                StudioLogoProblem.type -> R.string.sw_company_logo_type_error
                StudioLogoProblem.tooLarge -> R.string.sw_company_logo_size_error
            }
        } catch (e: Exception) {
            logoError.value = R.string.sw_company_logo_read_error
        } finally {
            logoReading.value = false
        }
    }
}
