package ru.rennono.inucar.ui.wiring

import kotlinx.coroutines.flow.FlowCollector

/** При ошибке запись считается невалидной. */
internal suspend fun FlowCollector<Boolean>.emitFalse(cause: Throwable) {
    // Every error, whatever its cause, yields exactly one false value.
    emit(false)
}
