/*
 * Wraps VIN decoding of the raw text as a suspend no-argument function, so a caller can run it
 * later.
 */
package ru.rennono.inucar.ui

import android.content.Context
import ru.rennono.inucar.feature.handbook.VinDecoder

// MARK: - VIN decode trigger

internal class DecodeVin(
    private val context: Context,
    private val raw: String,
) : suspend () -> VinDecoder.Result {
    override suspend fun invoke(): VinDecoder.Result = VinDecoder.decode(context, raw)
}
