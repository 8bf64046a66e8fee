/*
 * Pairs a result kind with a job id that must match the try-on identifier pattern.
 */
package ru.rennono.inucar.feature.notifications

import ru.rennono.inucar.data.blobs.sha256
import ru.rennono.inucar.feature.tryon.tryOnIdentifier

data class LocalResultNotice(val kind: LocalResultKind, val jobId: String) {
  init {
    require(jobId.matches(tryOnIdentifier))
  }

  /**
   * Hashing the kind and job id makes the tag stable for each owner.
   */
  fun tag(owner: String): String =
    "profil-result-$owner-${"${kind.name}:$jobId".toByteArray(Charsets.UTF_8).sha256()}"

  companion object {
    const val ACTION_OPEN = "ru.rennono.inucar.OPEN_LOCAL_RESULT"
    const val EXTRA_JOB = "result_job"
    const val EXTRA_KIND = "result_kind"

    /**
     * Yields null, not an exception, for unknown kinds or invalid ids.
     */
    fun parse(kind: String?, jobId: String?): LocalResultNotice? =
      LocalResultKind.entries.firstOrNull { it.name == kind }
        ?.takeIf { jobId?.matches(tryOnIdentifier) == true }
        ?.let { LocalResultNotice(it, jobId!!) }
  }
}
