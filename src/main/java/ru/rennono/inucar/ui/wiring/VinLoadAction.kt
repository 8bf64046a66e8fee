/*
 * Wraps loadCurrentServiceVin with the scope's currency check and the garage VIN refresh, and
 * decides when the finished flag is set: on a true result, or on an ordinary exception while the
 * screen is still current.
 */
package ru.rennono.inucar.ui.wiring

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import ru.rennono.inucar.data.local.LocalRecords

/**
 * Загружает VIN текущего ТС экрана сервиса; после успешной загрузки или после
 * ошибки на актуальном экране отмечает загрузку завершённой.
 */
internal class VinLoadAction(
    private val records: LocalRecords,
    private val scope: WiringScope,
    private val finishedVinState: MutableState<Boolean>,
) : suspend (String, String) -> Unit {
    override suspend fun invoke(currentVehicleId: String, expectedVin: String) {
        try {
            val loaded = loadCurrentServiceVin(
                records,
                currentVehicleId,
                expectedVin,
                VinCurrentCheck(scope),
                VinRefreshAction(scope),
            )
            // A false result leaves the flag unset.
            if (loaded) {
                ServiceWiring.setFinishedVin(finishedVinState, true)
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the coroutine stops instead of being treated as a
            // finished load.
            throw error
        } catch (error: Exception) {
            if (scope.isCurrent()) {
                ServiceWiring.setFinishedVin(finishedVinState, true)
            }
        }
    }
}
