/*
 * Holds an editable, serializable draft of a studio's public profile and turns it into a JSON
 * request body. `from` seeds a draft either from the company record, when no profile exists, or
 * from an existing profile, matching its published service names back to catalog ids through
 * `serviceKey`. `issues` collects validation problems. `payload` requires that list to be empty,
 * so callers should check `issues` first. Both rely on `services`, so the checked service list and
 * the sent one come from the same filtering.
 */
package ru.rennono.inucar.feature.studiowork.settings

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import ru.rennono.inucar.R
import ru.rennono.inucar.feature.studiowork.StudioCompany
import ru.rennono.inucar.feature.studiowork.StudioService

@Serializable
data class StudioProfileDraft(
    val published: Boolean = false,
    val name: String = "",
    val city: String = "",
    val address: String = "",
    val phone: String = "",
    val hours: String = "",
    val about: String = "",
    val lat: Double? = null,
    val lon: Double? = null,
    val selected: Set<String> = emptySet(),
) {
    /**
     * Keeps catalog order and drops selected ids that are absent from the catalog. Negative prices
     * become null, and `isFrom` holds only while a price remains: price -5 with `isFromPrice`
     * gives null and false. Names are clipped to 80 and blanks dropped. The first entry per
     * `serviceKey` wins, capped at `ServiceLimit`.
     */
    fun services(catalog: List<StudioService>): List<PublicService> = catalog
        .asSequence()
        .filter { it.id in selected }
        .map {
            val price = it.priceRubles?.takeIf { p -> p >= 0 }
            PublicService(
                name = clip(it.name.trim(), 80),
                priceRubles = price,
                isFrom = price != null && it.isFromPrice,
            )
        }
        .filter { it.name.isNotBlank() }
        .distinctBy { serviceKey(it.name) }
        .take(ServiceLimit)
        .toList()

    /**
     * Reports every problem found, not just the first. Name and address are required only when
     * `published` is true.
     */
    fun issues(catalog: List<StudioService>): List<ProfileIssue> {
        val result = mutableListOf<ProfileIssue>()
        if (published && name.isBlank()) result += ProfileIssue(R.string.swb_profile_name_required)
        if (published && address.isBlank()) {
            result += ProfileIssue(R.string.swb_profile_address_required)
        }
        listOf(
            Triple(R.string.swb_profile_name, name, 80),
            Triple(R.string.swb_profile_city, city, 60),
            Triple(R.string.swb_profile_address, address, 160),
            Triple(R.string.swb_profile_phone, phone, 32),
            Triple(R.string.swb_profile_hours, hours, 120),
            Triple(R.string.swb_profile_about, about, 600),
        ).forEach { (label, value, limit) ->
            val clean = value.trim()
            // Length is counted in code points of the trimmed value, so an 81-code-point name
            // against limit 80 adds a length issue.
            if (codePointsCount(clean) > limit) {
                result += ProfileIssue(R.string.swb_profile_length, label, limit)
            }
            // Only the about field is checked with `multiline` set.
            if (badControl(clean, multiline = label == R.string.swb_profile_about)) {
                result += ProfileIssue(R.string.swb_profile_control, label)
            }
        }
        // Checks the raw selection size, because `services` silently caps at `ServiceLimit` and
        // would otherwise hide over-selection.
        if (selected.size > ServiceLimit) result += ProfileIssue(R.string.swb_profile_too_many)
        // Inspects the same filtered list that `payload` sends. A missing price counts as 0 and
        // passes the price ceiling.
        if (services(catalog).any {
                badControl(it.name, false) || (it.priceRubles ?: 0L) > 100_000_000L
            }) {
            result += ProfileIssue(R.string.swb_profile_check_services)
        }
        // Validates the phone after `normalizePhone`, the same form `payload` sends.
        val phoneClean = normalizePhone(phone.trim())
        // Only digits, the listed separators and non-ASCII whitespace are accepted.
        if (phoneClean.any {
                // A tab is whitespace but lies below U+00A0 and is not a listed separator, so it
                // is rejected, as is a letter such as 'x'.
                it !in '0'..'9' && it !in "+()-. " && (it < '\u00a0' || !it.isWhitespace())
            }) {
            result += ProfileIssue(R.string.swb_profile_bad_phone)
        }
        if (!validProfilePoint(lat, lon)) {
            result += ProfileIssue(R.string.swb_profile_bad_point)
        }
        return result
    }

    fun payload(catalog: List<StudioService>): JsonObject {
        // Throws `IllegalArgumentException` when any issue remains.
        require(issues(catalog).isEmpty())
        return buildJsonObject {
            put("published", published)
            put("name", name.trim())
            put("city", city.trim())
            put("address", address.trim())
            put("phone", normalizePhone(phone.trim()))
            put("hours", hours.trim())
            put("about", about.trim())
            // Missing coordinates are sent as JSON null rather than left out.
            put("lat", lat?.let(::roundedPoint) ?: JsonNull)
            put("lon", lon?.let(::roundedPoint) ?: JsonNull)
            put("services", buildJsonArray {
                services(catalog).forEach { service ->
                    add(
                        buildJsonObject {
                            put("name", service.name)
                            put(
                                "price_rubles",
                                service.priceRubles?.let(::JsonPrimitive) ?: JsonNull,
                            )
                            put("is_from", service.isFrom)
                        },
                    )
                }
            })
        }
    }

    companion object {
        const val ServiceLimit = 50

        fun from(
            profile: PublicProfile?,
            company: StudioCompany,
            catalog: List<StudioService>,
        ): StudioProfileDraft {
            // Without a profile, company fields are clipped to the same limits `issues` uses for
            // name, address and phone.
            if (profile == null) {
                return StudioProfileDraft(
                    name = clip(company.name.trim(), 80),
                    address = clip(company.address.trim(), 160),
                    phone = clip(normalizePhone(company.phone.trim()), 32),
                )
            }
            val published = profile.services.map { serviceKey(it.name) }.toSet()
            // Applies the same 80-code clip and `serviceKey` as `services`, so a published name
            // that was clipped still matches its catalog entry.
            val selected = catalog
                .filter { serviceKey(clip(it.name.trim(), 80)) in published }
                .take(ServiceLimit)
                .map { it.id }
                .toSet()
            // Profile text is copied untrimmed; trimming happens in `issues` and `payload`.
            return StudioProfileDraft(
                published = profile.published,
                name = profile.name,
                city = profile.city,
                address = profile.address,
                phone = profile.phone,
                hours = profile.hours,
                about = profile.about,
                lat = profile.lat,
                lon = profile.lon,
                selected = selected,
            )
        }
    }
}
