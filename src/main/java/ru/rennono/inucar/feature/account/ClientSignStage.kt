/*
 * Models each state of the client document-signing screen as a sealed set, from loading or failure
 * through reviewing a draft signature and saving, to a finished state holding the receipt and
 * signed PDF bytes.
 */
package ru.rennono.inucar.feature.account

import ru.rennono.inucar.data.ClientDocument
import ru.rennono.inucar.data.ClientSignatureReceipt

sealed interface ClientSignStage {
  data object Loading : ClientSignStage
  data object Removed : ClientSignStage
  data class Failed(val message: Int) : ClientSignStage
  /**
   * The review state carries the page being viewed, whether the signature editor is open, the
   * current draft, and send flags.
   */
  data class Review(
    val document: ClientDocument,
    val count: Int,
    val page: Int = 0,
    val editor: Boolean = false,
    val draft: ClientSignatureDraft = ClientSignatureDraft(),
    val sending: Boolean = false,
    val retryOnly: Boolean = false,
    val error: Int? = null,
  ) : ClientSignStage
  data class Saving(val error: Boolean = false) : ClientSignStage
  data class Done(
    val receipt: ClientSignatureReceipt,
    val signedPdf: ByteArray,
    val count: Int,
    val page: Int? = null,
  ) : ClientSignStage
}
