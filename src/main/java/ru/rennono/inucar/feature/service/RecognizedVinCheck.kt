package ru.rennono.inucar.feature.service

import android.content.Context

import ru.rennono.inucar.feature.handbook.VinDecoder

// Совпал ли этот VIN хоть с одной моделью базы?
private class RecognizedVinCheck(private val context: Context?, private val vin: String) {
    /**
     * Context must be non-null when invoked; a null one throws here.
     */
    suspend operator fun invoke(): Boolean = VinDecoder.decode(context!!, vin).isRecognized
}
