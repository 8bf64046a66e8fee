/*
 * Both calls go to studio/profile through StudioHttp, loading with the default call and saving
 * with PUT, and decode the reply with decodeProfile.
 */
package ru.rennono.inucar.feature.studiowork.settings

import kotlinx.serialization.json.JsonObject

/** Loads and saves the studio's public profile. */
class StudioPublicProfileApi(private val http: StudioHttp) {
    suspend fun load(): PublicProfile? = decodeProfile(http.json("studio/profile"))

    suspend fun save(payload: JsonObject): PublicProfile? =
        decodeProfile(http.json("studio/profile", "PUT", payload))
}
