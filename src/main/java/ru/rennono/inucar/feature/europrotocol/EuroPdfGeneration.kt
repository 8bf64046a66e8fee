package ru.rennono.inucar.feature.europrotocol

import android.content.Context
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

internal suspend fun CoroutineScope.makeEuroPdf(context: Context, notice: EuroNotice,
    isCurrent: () -> Boolean,
): EuroGeneratedPdf = EuroprotocolPdf.makeWithText(context, notice) {
    // Abort generation once the scope is cancelled or the wizard is no longer current.
    coroutineContext.ensureActive()
    // On the JVM this is the coroutine cancellation type, so a stale wizard is treated like a
    // cancelled job.
    if (!isCurrent()) throw CancellationException()
}
