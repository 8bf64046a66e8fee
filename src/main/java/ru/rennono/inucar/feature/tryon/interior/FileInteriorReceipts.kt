package ru.rennono.inucar.feature.tryon.interior

import java.io.File
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.rennono.inucar.feature.tryon.filmCatalogSha
import ru.rennono.inucar.feature.tryon.tryOnIdentifier
import ru.rennono.inucar.feature.tryon.tryOnJson
import ru.rennono.inucar.feature.tryon.writeTryOnFile

/**
 * One account's interior render receipts under `<directory>/account-<owner>/`: the pending
 * submission (its photo and request), so that after a restart the same request is looked up by
 * its key instead of being paid for twice; the expiry of the last result; and the account's saved
 * look. Nothing is written once [isLive] says the session ended.
 */
class FileInteriorReceipts(directory: File, val owner: String, private val isLive: () -> Boolean) {
    init {
        require(tryOnIdentifier.matches(owner))
    }

    private val guest = File(directory, "guest/interior-look.json")
    private val root = File(directory, "account-$owner")
    private val receiptFile = File(root, "interior-receipt.json")
    private val expiryFile = File(root, "interior-expiry.txt")
    private val lookFile = File(root, "interior-look.json")

    private fun photoFile(key: String): File {
        require(tryOnIdentifier.matches(key))
        return File(root, "interior-$key.jpg")
    }

    /** The stored submission with its photo; a receipt whose photo is gone or unreadable is dropped. */
    fun pending(): PendingInterior? = synchronized(lock) {
        val receipt = runCatching { tryOnJson.decodeFromString(InteriorReceipt.serializer(), receiptFile.readText()) }
            .getOrNull()?.takeIf { it.owner == owner } ?: return null
        val jpeg = photoFile(receipt.key).takeIf(File::isFile)?.readBytes()?.takeIf(::validInteriorJpeg)
        if (jpeg == null) {
            clear(receipt)
            return null
        }
        PendingInterior(receipt, jpeg)
    }

    /**
     * Stores a new submission, photo first, then the receipt. The same photo and selection as the
     * stored one return that receipt with `true`: the server is asked by key before submitting.
     */
    fun begin(jpeg: ByteArray, look: InteriorLook, studioStamp: Boolean): Pair<PendingInterior, Boolean> = synchronized(lock) {
        val selection = InteriorRenderSelection.from(look).encoded()
        val fingerprint = filmCatalogSha(jpeg + selection.encodeToByteArray() + byteArrayOf(if (studioStamp) 1 else 0))
        val previous = pending()?.also { stored -> if (stored.receipt.fingerprint == fingerprint) return stored to true }
        check(isLive()) { "Session ended" }
        val receipt = InteriorReceipt(owner, UUID.randomUUID().toString(), fingerprint, look, selection, studioStamp)
        writeTryOnFile(photoFile(receipt.key), jpeg)
        writeInteriorFile(receiptFile, tryOnJson.encodeToString(InteriorReceipt.serializer(), receipt))
        previous?.let { photoFile(it.receipt.key).delete() }
        PendingInterior(receipt, jpeg) to false
    }

    /** Forgets the stored submission when it has [key]. */
    fun reset(key: String): Unit = synchronized(lock) {
        pendingReceipt()?.takeIf { it.key == key }?.let(::clear)
    }

    /** Closes [receipt]; an expired result also forgets the stored expiry. */
    fun complete(receipt: InteriorReceipt, expired: Boolean = false): Unit = synchronized(lock) {
        pendingReceipt()?.takeIf { it.key == receipt.key }?.let(::clear)
        if (expired) expiryFile.delete()
    }

    fun saveExpiry(expiry: Instant) {
        if (isLive()) writeInteriorFile(expiryFile, expiry.toString())
    }

    /** The account's saved look, or null. */
    fun look(): InteriorLook? = runCatching { tryOnJson.decodeFromString(InteriorLook.serializer(), lookFile.readText()) }.getOrNull()

    suspend fun loadLook(): InteriorLook? = withContext(Dispatchers.IO) { look() }

    fun saveLook(look: InteriorLook) {
        if (isLive()) writeInteriorFile(lookFile, tryOnJson.encodeToString(InteriorLook.serializer(), look))
    }

    /**
     * A photo kept by an older version is being recovered: when the account has no look yet, the
     * look saved before accounts existed (the guest look) becomes the account's.
     */
    fun recoverLegacyLook(bytes: ByteArray, studioStamp: Boolean) {
        require(validInteriorJpeg(bytes))
        if (studioStamp || lookFile.exists() || !isLive()) return
        val legacy = runCatching { tryOnJson.decodeFromString(InteriorLook.serializer(), guest.readText()) }.getOrNull() ?: return
        saveLook(legacy)
    }

    private fun pendingReceipt(): InteriorReceipt? =
        runCatching { tryOnJson.decodeFromString(InteriorReceipt.serializer(), receiptFile.readText()) }.getOrNull()

    /** The receipt goes before its photo, so a crash in between leaves only an orphan photo. */
    private fun clear(receipt: InteriorReceipt) {
        receiptFile.delete()
        photoFile(receipt.key).delete()
    }

    private companion object {
        val lock = Any()
    }
}
