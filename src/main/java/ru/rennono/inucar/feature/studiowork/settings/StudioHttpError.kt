/*
 * An IOException holding an HTTP status, an optional error code and optional details.
 */
package ru.rennono.inucar.feature.studiowork.settings

import java.io.IOException
import kotlinx.serialization.json.JsonObject

class StudioHttpError(val status: Int, val code: String?, val details: JsonObject?) : IOException()
