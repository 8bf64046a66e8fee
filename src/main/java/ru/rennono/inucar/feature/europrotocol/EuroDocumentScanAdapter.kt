package ru.rennono.inucar.feature.europrotocol

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.rennono.inucar.ui.design.InUCarWarmCanvas

/**
 * `EuroDocumentScanner`, который снимает страницы документа через платформенный `capture`
 * (`List<ByteArray>`) и распознаёт их через [recognizeEuroScan] с функцией `recognize`.
 * `recognitionAvailable` сообщает, доступно ли распознавание на этой сборке.
 */
class EuroDocumentScanAdapter(
    private val capture: @Composable (onResult: (Result<List<ByteArray>>) -> Unit) -> Unit,
    private val recognize: suspend (ByteArray) -> List<String>,
    override val recognitionAvailable: Boolean = true,
) : EuroDocumentScanner {

    @Composable
    override fun Scan(onResult: (List<String>) -> Unit) {
        // Failures collapse to an empty list, so callers of Scan cannot tell a failed scan from
        // one that found no text.
        ScanResult { result -> onResult(result.getOrDefault(emptyList())) }
    }

    @Composable
    override fun ScanResult(onResult: (Result<List<String>>) -> Unit) {
        // Захват и распознавание идут строго поочерёдно: распознавание на Default-диспетчере
        // стартует только после того, как захват вернул результат.
        val scope = rememberCoroutineScope()
        var captured by remember { mutableStateOf<Result<List<ByteArray>>?>(null) }

        // Local copy lets the delegated state be smart-cast to non-null below.
        val current = captured
        if (current == null) {
            // Шаг 1 — захват страниц или сбой/отмена камеры; сохраняется только первый результат.
            capture { result -> scope.launch(Dispatchers.Main.immediate) { if (captured == null) captured = result } }
        } else {
            // The spinner stays visible after onResult until the caller removes this composable.
            InUCarWarmCanvas(Modifier.fillMaxSize()) {
                CircularProgressIndicator()
            }
            // Шаг 2 — распознавание захваченных страниц. Отмена захвата пробрасывается наверх,
            // прочие сбои захвата отдаются как `failure`.
            LaunchedEffect(current) {
                val euroResult = withContext(Dispatchers.Default) {
                    // A CancellationException rethrown here cancels the effect, so onResult is
                    // never called for a cancelled capture.
                    current.fold(
                        onSuccess = { pages -> recognizeEuroScan(pages, recognize) },
                        onFailure = { error ->
                            if (error is CancellationException) throw error else Result.failure(error)
                        },
                    )
                }
                // Reached once per captured result, since captured is set only once and keys the
                // effect.
                onResult(euroResult)
            }
        }
    }
}
