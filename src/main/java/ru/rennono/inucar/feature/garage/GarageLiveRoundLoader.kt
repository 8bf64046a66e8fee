/*
 * Reads the bundled live round JSON asset as UTF-8 text and passes it to decodeGarageLiveRound to
 * get the question list.
 */
package ru.rennono.inucar.feature.garage

import android.content.Context

import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader

suspend fun loadGarageLiveRound(context: Context): List<LiveQuestion> {
    val stream: InputStream = context.assets.open("garage/live-round.json")
    // use closes the asset stream even when reading throws.
    val text = BufferedReader(InputStreamReader(stream, Charsets.UTF_8), 8192).use { reader -> reader.readText() }
    return decodeGarageLiveRound(text)
}
