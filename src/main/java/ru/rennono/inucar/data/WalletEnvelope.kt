/*
 * Decodes the optional studio fields of a wallet payload into a StudioStatus; archiveDeadline
 * reduces that status to an archive instant, falling back to the caller's value when it is
 * unavailable.
 */
package ru.rennono.inucar.data

import java.time.Instant
import java.time.format.DateTimeParseException

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

@Serializable
data class WalletEnvelope(
  val wallet: Wallet,
  private val studio: JsonElement? = null,
  private val studioLookupFailed: Boolean? = null,
  private val studioArchive: JsonElement? = null,
) {
  /**
   * With studioLookupFailed true, archiveDeadline(t) returns t; with no studio or archive data it
   * returns null, not t.
   */
  fun archiveDeadline(previous: Instant? = null): Instant? =
    when (val status = studioStatus()) {
      is StudioStatus.Available -> status.archive
      StudioStatus.Unavailable -> previous
    }

  fun studioStatus(): StudioStatus {
    // Null and false both go on to decoding.
    if (studioLookupFailed == true) return StudioStatus.Unavailable
    return try {
      val account = studio
        ?.takeUnless { it == JsonNull }
        ?.let { apiJson.decodeFromJsonElement(StudioAccount.serializer(), it) }
      val archive = studioArchive
        ?.takeUnless { it == JsonNull }
        ?.let { apiJson.decodeFromJsonElement(StudioArchive.serializer(), it).deleteAfter }
        ?.let(Instant::parse)
      // A live account together with an archive deadline is contradictory, so
      // the studio state is treated as unavailable.
      if (account != null && archive != null) StudioStatus.Unavailable
      else StudioStatus.Available(account, archive)
    } catch (_: IllegalArgumentException) {
      // Decoding errors from kotlinx.serialization extend IllegalArgumentException, so malformed
      // studio JSON lands here.
      StudioStatus.Unavailable
    } catch (_: DateTimeParseException) {
      // Reached when deleteAfter is not an ISO-8601 instant.
      StudioStatus.Unavailable
    }
  }
}
