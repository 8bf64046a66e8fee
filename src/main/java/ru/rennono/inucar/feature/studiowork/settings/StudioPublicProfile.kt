/*
 * Helpers for a studio's public profile: mapping moderation state to a status and saved message,
 * decoding the profile from an API reply, and checking or normalizing coordinates, phone text and
 * string lengths; length helpers count code points, so surrogate pairs are not split.
 */
package ru.rennono.inucar.feature.studiowork.settings

import java.io.IOException
import kotlin.math.roundToLong

import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

import ru.rennono.inucar.data.apiJson

internal fun profileStatus(profile: PublicProfile?): ProfileStatus =
    when {
        profile == null -> ProfileStatus.New
        profile.moderation == null -> ProfileStatus.New
        profile.moderation == "rejected" -> ProfileStatus.Rejected
        profile.moderation == "hidden" -> ProfileStatus.Hidden
        profile.moderation == "approved" && profile.published -> ProfileStatus.Published
        // Approved but unpublished, e.g. moderation "approved" with published false.
        profile.moderation == "approved" -> ProfileStatus.Off
        else -> ProfileStatus.Pending
    }

/** A pending profile that is not published reports the off-state message. */
internal fun profileSavedMessage(profile: PublicProfile): Int {
    val status = profileStatus(profile)
    val moderatedAndOff = status == ProfileStatus.Pending && !profile.published
    return if (moderatedAndOff) ProfileStatus.Off.saved else status.saved
}

internal fun decodeProfile(result: JsonObject): PublicProfile? {
    // A missing key is an error, while an explicit JSON null means there is no profile yet.
    val element = result["profile"] ?: throw IOException()
    if (element is JsonNull) return null
    if (element !is JsonObject) throw IOException()
    return apiJson.decodeFromJsonElement(PublicProfile.serializer().nullable, element)
}

internal fun validProfilePoint(lat: Double?, lon: Double?): Boolean {
    // Both null means no point and passes; exactly one null fails.
    if (lat == null || lon == null) return lat == null && lon == null
    return lat in -90.0..90.0 && lon in -180.0..180.0
}

internal fun roundedPoint(value: Double): JsonPrimitive =
    JsonPrimitive((value * 1_000_000).roundToLong() / 1_000_000.0)

/**
 * Replaces Unicode dashes U+2010 to U+2015 and the minus sign U+2212 with an ASCII hyphen.
 */
internal fun normalizePhone(value: String): String = value.replace(Regex("[\u2010-\u2015\u2212]"), "-")

internal fun codePointsCount(value: String): Int = value.codePointCount(0, value.length)

internal fun clip(value: String, limit: Int): String =
    value.substring(0, value.offsetByCodePoints(0, minOf(limit, codePointsCount(value))))

/**
 * " Wash " and "wash" yield the same key.
 */
internal fun serviceKey(value: String): String = value.trim().lowercase()

internal fun badControl(value: String, multiline: Boolean): Boolean = value.any {
    (it < ' ' || it == '\u007f') && !(multiline && it == '\n')
}
