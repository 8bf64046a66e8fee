package ru.rennono.inucar.feature.service

import java.time.Instant

import kotlinx.serialization.json.JsonObject

/** A mileage reading and when it was marked; both fields are required. */
data class MileageMark(val at: Instant, val km: Int) {
  companion object {
    /**
     * If either helper returns null, this throws IllegalStateException; no partial mark is built.
     */
    fun from(item: JsonObject): MileageMark =
      MileageMark(checkNotNull(item.instant("markedAt")), checkNotNull(item.int("mileageKm")))
  }
}
