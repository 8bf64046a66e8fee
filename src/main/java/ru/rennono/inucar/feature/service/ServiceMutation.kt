package ru.rennono.inucar.feature.service

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Выполнение мутации раздела «Обслуживание» в корутине + состояние: `running` —
 * идёт выполнение (повторный запуск игнорируется), `failed` — последнее
 * выполнение завершилось исключением.
 */
class ServiceMutation(
    private val scope: CoroutineScope,
) {
    var failed by mutableStateOf(false)
        private set

    var running by mutableStateOf(false)
        private set

    /** How many runs have finished without an exception. */
    var successAttempt by mutableIntStateOf(0)
        private set

    fun run(action: suspend () -> Unit, after: () -> Unit = {}) {
        // Calls made while running are dropped, not queued. The flag is set before launch, so a
        // second tap is rejected at once.
        if (running) return
        running = true
        failed = false
        scope.launch {
            try {
                action()
                successAttempt += 1
                // after runs only when action completes without throwing.
                after()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine stops normally and is not marked
                // failed.
                throw e
            } catch (e: Exception) {
                failed = true
            } finally {
                running = false
            }
        }
    }
}
