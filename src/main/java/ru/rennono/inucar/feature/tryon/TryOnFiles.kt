package ru.rennono.inucar.feature.tryon

import kotlin.coroutines.cancellation.CancellationException

/** runCatching for try-on loads: failures become a [Result], cancellation is rethrown. */
internal inline fun <T> loadForTryOn(block: () -> T): Result<T> = try {
    Result.success(block())
} catch (cancelled: CancellationException) {
    throw cancelled
} catch (failure: Throwable) {
    Result.failure(failure)
}
