package ru.rennono.inucar.feature.tryon

import java.util.Locale

/**
 * 4 * 1024 * 1024 = 4,194,304 bytes.
 */
internal const val TryOnReferenceLimit = 4 * 1024 * 1024
internal val tryOnReferenceNames = listOf(
	"wheels",
	"bodykits",
	"tints",
	"calipers",
	"lights",
	"extras",
	"presets",
)

internal val referenceDigest = Regex("[a-f0-9]{64}")
internal val catalogId = Regex("[a-z0-9]+(?:-[a-z0-9]+)*")
internal val optionColor = Regex("#[a-fA-F0-9]{6}")

// Strips the weak marker, the quotes and a compression suffix from an ETag and keeps it only if it is a digest.
internal fun referenceEtagDigest(etag: String): String? {
	val value = etag.trim().removePrefix("W/")
	if (value.length < 2 || !value.startsWith('"') || !value.endsWith('"')) return null
	val lowered = value.substring(1, value.length - 1).lowercase(Locale.ROOT)
	// At most one suffix is removed, so W/"<64 hex>-br" yields the 64 hex characters in lowercase.
	val suffix = listOf("-gzip", "-br", "-zstd").firstOrNull { lowered.endsWith(it) }
	val digest = if (suffix != null) lowered.removeSuffix(suffix) else lowered
	return digest.takeIf(referenceDigest::matches)
}
