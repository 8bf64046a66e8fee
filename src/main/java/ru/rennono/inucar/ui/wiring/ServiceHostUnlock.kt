package ru.rennono.inucar.ui.wiring

import android.app.KeyguardManager
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.withResumed
import ru.rennono.inucar.feature.service.serviceUnlockGranted

/**
 * Одна операция разблокировки владельца с ровно одним ответом:
 * `false`, если scope уже не текущий или разблокировка не подтверждена,
 * иначе ответ отправляется, когда [lifecycle] достигнет RESUMED.
 */
internal suspend fun unlockAndReply(
    scope: WiringScope,
    keyguard: KeyguardManager?,
    lifecycle: Lifecycle,
    reply: (Boolean) -> Unit,
    currentLock: State<DocumentsLock>,
) {
    if (!scope.isCurrent()) {
        reply(false)
        return
    }
    // The lock is read once before unlocking, so a lock replaced during the unlock does not change
    // this call.
    val unlock = currentLock.value.unlock
    if (!serviceUnlockGranted(
            unlock(),
            keyguard?.isDeviceSecure,
        )
    ) {
        reply(false)
        return
    }
    // Повторная проверка: после смены владельца за время разблокировки
    // старый scope не отвечает положительно.
    if (!scope.isCurrent()) {
        reply(false)
        return
    }
    // The reply waits until RESUMED, and the scope is checked again at that moment.
    var replied = false
    try {
        lifecycle.withResumed {
            replied = true
            reply(scope.isCurrent())
        }
    } finally {
        if (!replied) reply(false)
    }
}
