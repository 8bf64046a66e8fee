package ru.rennono.inucar.feature.studiowork

import androidx.compose.runtime.State
import kotlin.reflect.KFunction

/** Invokes the most recent close callback of the damage sheet. */
internal suspend fun studioDamageSheetCloseEffect(
    closeLatest: State<KFunction<Unit>>
) {
    // Calls whichever callback is current now; it must take no arguments.
    @Suppress("UNCHECKED_CAST")
    (closeLatest.value as () -> Unit)()
}
