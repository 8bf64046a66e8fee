/*
 * Persists one JSON share receipt per owner and render at directory/owner/renderId.json. begin
 * either reuses the stored receipt or writes a fresh one, and update replaces it only while the
 * stored copy still equals the caller's snapshot, like a compare-and-set. Every public method
 * holds one lock shared by all instances.
 */
package ru.rennono.inucar.feature.tryon

import java.io.File
import java.time.Instant
import java.util.UUID

class TryOnShareStore(private val directory: File) {
  companion object {
    /**
     * The lock sits in the companion, so every instance shares it, even instances over different
     * directories.
     */
    private val lock = Any()
  }

  fun load(owner: String, renderId: String): TryOnShareReceipt? = synchronized(lock) {
    val file = file(owner, renderId)
    if (!file.isFile) return@synchronized null
    // Receipts are small; anything empty or over 16 KiB is treated as corrupt.
    check(file.length() in 1L..16384L)
    val receipt = tryOnJson.decodeFromString<TryOnShareReceipt>(file.readText())
    check(receipt.owner == owner && receipt.renderId == renderId && tryOnIdentifier.matches(receipt.key))
    receipt
  }

  fun begin(owner: String, renderId: String, valid: (TryOnShareLink) -> Boolean): TryOnShareReceipt = synchronized(lock) {
    // A stored receipt is returned unchanged when the caller accepts its link, or when it is
    // pending and under seven days old. A corrupt file makes load throw here.
    load(owner, renderId)?.let { receipt ->
      if (receipt.link?.let(valid) == true || (receipt.pending && !tooOld(receipt))) return@synchronized receipt
    }
    TryOnShareReceipt(owner, renderId, UUID.randomUUID().toString(), Instant.now().epochSecond).also(::write)
  }

  fun recent(owner: String): List<TryOnShareReceipt> = synchronized(lock) {
    ownerDirectory(owner).listFiles().orEmpty()
      .filter { it.isFile && it.extension == "json" && tryOnIdentifier.matches(it.nameWithoutExtension) }
      .mapNotNull { runCatching { load(owner, it.nameWithoutExtension) }.getOrNull() }
      .filterNot(::tooOld)
  }

  fun update(previous: TryOnShareReceipt, updated: TryOnShareReceipt): Boolean = synchronized(lock) {
    // The equality check against the earlier snapshot means that if another writer rewrote the
    // file, this returns false and writes nothing.
    if (load(previous.owner, previous.renderId) != previous) return@synchronized false
    write(updated)
    true
  }

  fun forget(owner: String, renderId: String) {
    synchronized(lock) { file(owner, renderId).delete() }
  }

  private fun write(receipt: TryOnShareReceipt) {
    writeTryOnFile(file(receipt.owner, receipt.renderId), tryOnJson.encodeToString(receipt).encodeToByteArray())
  }

  private fun file(owner: String, renderId: String): File {
    require(tryOnIdentifier.matches(renderId))
    return File(ownerDirectory(owner), "$renderId.json")
  }

  private fun ownerDirectory(owner: String): File {
    require(tryOnIdentifier.matches(owner))
    return File(directory, owner)
  }

  // Receipts older than seven days are considered expired.
  private fun tooOld(receipt: TryOnShareReceipt): Boolean =
    receipt.createdAt < Instant.now().minusSeconds(604800L).epochSecond
}
