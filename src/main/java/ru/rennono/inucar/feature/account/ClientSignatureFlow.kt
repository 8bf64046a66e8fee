/*
 * Holds helpers for the signing flow. One maps failures to user-facing string resources. Another
 * computes the order total to show. A third checks whether a signing request's contract record is
 * marked deleted locally.
 */
package ru.rennono.inucar.feature.account

import java.io.IOException

import ru.rennono.inucar.R
import ru.rennono.inucar.data.ApiFailure
import ru.rennono.inucar.data.ClientOrder
import ru.rennono.inucar.data.InvalidClientDocument
import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.data.sync.RecordKinds

/**
 * Invalid documents come first. For API failures, the server error code decides the message. Only
 * unknown codes fall back to the HTTP status. Network I/O errors read as offline.
 */
internal fun signError(error: Exception) = when {
  error is InvalidClientDocument -> R.string.profil_sign_bad_document
  error is ApiFailure -> when (error.details?.error) {
    "sign_request_not_found", "order_link_not_found", "sign_request_closed" -> R.string.profil_sign_closed
    "sign_request_expired" -> R.string.profil_sign_expired
    "document_changed" -> R.string.profil_sign_changed
    "document_mismatch" -> R.string.profil_sign_bad_document
    "invalid_signature" -> R.string.profil_sign_invalid
    "claimed_by_other" -> R.string.profil_sign_other_account
    "already_signed", "signed_by_other" -> R.string.swb_sign_signed_other
    "own_studio" -> R.string.profil_sign_own_studio
    else -> when (error.status) {
      401 -> R.string.profil_sign_session
      429 -> R.string.profil_sign_limit
      else -> R.string.profil_sign_unavailable
    }
  }
  error is IOException -> R.string.profil_sign_offline
  else -> R.string.profil_sign_unavailable
}

/**
 * Prefers the stated money total. If it is absent, sums quantity times price per work, so 2 × 500
 * plus 1 × 300 gives 1300.
 */
internal fun clientSignTotal(snapshot: ClientOrder.Snapshot): Long =
  snapshot.money?.totalRubles ?: snapshot.works.sumOf { it.quantity * it.priceRubles }

internal suspend fun clientContractRemoved(records: LocalRecords, requestId: String): Boolean {
  // The request id is lowercased to match the stored key, so differently cased ids resolve to the
  // same record.
  val key = RecordKinds.item("contracts", "contracts") + "/" + requestId.lowercase()
  // A missing entry or record counts as not removed.
  return records.snapshot().entries[key]?.record?.deleted == true
}
