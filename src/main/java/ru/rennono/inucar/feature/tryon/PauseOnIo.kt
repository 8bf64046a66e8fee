package ru.rennono.inucar.feature.tryon

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

// Запись выполняется без отмены, даже если вызывающий уже отменён.
suspend fun TryOnFlow.pauseOnIo(operation: PendingTryOn): PendingTryOn? = withContext(Dispatchers.IO + NonCancellable) { markPaused(operation) }
