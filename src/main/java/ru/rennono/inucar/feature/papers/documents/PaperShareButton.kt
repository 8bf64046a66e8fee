/*
 * Shows a text button that runs sharePaper in a coroutine tied to the composition, passing through
 * the MIME type, extension and write callback. Two remembered flags, preparing and failed, carry
 * the state between the click handler, the button's label and enabled state, and the alert.
 */
package ru.rennono.inucar.feature.papers.documents

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle

/**
 * Кнопка «Поделиться» для документа. Показывается только когда шаринг доступен
 * ([hasPapersSharing]). Файл готовится и отправляется через [sharePaper]; пока идёт подготовка,
 * кнопка неактивна. Ошибка показывается через [PaperAlert]; отмена корутины пробрасывается дальше.
 */
@Composable
fun PaperShareButton(mime: String, extension: String, write: suspend (File) -> Unit) {
    val context = LocalContext.current
    // Returning before any state is remembered means nothing is drawn when sharing is unavailable.
    if (!context.hasPapersSharing()) return
    val scope = rememberCoroutineScope()
    var preparing by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }
    InUCarButton(
        text = stringResource(if (preparing) R.string.papers_loading else R.string.papers_share),
        onClick = {
            preparing = true
            scope.launch {
                try {
                    sharePaper(context, mime, extension, write)
                } catch (c: CancellationException) {
                    // Rethrowing keeps a cancelled job, such as one whose scope left composition,
                    // from being reported as a failure.
                    throw c
                } catch (_: Exception) {
                    failed = true
                } finally {
                    // Runs on success, error and cancellation, so the button is always re-enabled.
                    preparing = false
                }
            }
        },
        style = InUCarButtonStyle.Text,
        enabled = !preparing,
    )
    // The alert stays until its dismiss callback clears the flag.
    if (failed) {
        PaperAlert(
            R.string.papers_import_failed,
            R.string.papers_try_file,
            { failed = false },
        )
    }
}
