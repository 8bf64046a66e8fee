package ru.rennono.inucar.feature.studiowork

import androidx.compose.runtime.State
import ru.rennono.inucar.data.StudioAccount
import ru.rennono.inucar.ui.wiring.AccountWiring
import ru.rennono.inucar.ui.wiring.WiringScope

/**
 * Что сделать с рабочим контуром после сохранения нового места хранения.
 */
internal suspend fun afterStudioStorageSaved(updated: StudioAccount, live: State<WiringScope>) {
    // Подтвердить сохранённое место хранения.
    AccountWiring.confirmedStudioStorage(live.value, updated)
    // При хранении на сервере сразу запустить синхронизацию.
    if (updated.storage == "server") {
        // live.value is read again after the confirm call, so the latest scope is used; other
        // storage values skip sync.
        AccountWiring.syncStudioNow(live.value)
    }
}
