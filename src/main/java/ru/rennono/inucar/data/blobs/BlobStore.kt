/*
 * Keeps attachment bytes in files named by their sha256 digest. put hashes the bytes and hands
 * them to install, which checks length and digest and writes atomically. The write is sealed when
 * the sha is registered private or the file already has the sealed header; install then clears the
 * corrupt mark and bumps the sha's change counter. read and contains go through readOriginal,
 * which verifies the copy, opens sealed copies, records failures in corrupt and reseals plain
 * copies of registered shas. Each file is guarded by a striped lock chosen by its path.
 */
package ru.rennono.inucar.data.blobs

import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.AEADBadTagException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import ru.rennono.inucar.data.local.writeAtomically

/** Exact content-addressed local copies of attachments, sealed with the private paper cipher when registered as private. */
class BlobStore(
    private val directory: File,
    private val privateCipher: PrivatePaperCipher? = platformPrivatePaperCipher(),
) {
    /**
     * Per-sha counters: install and remove bump one only if observe has created it, and each new
     * value makes observe read again.
     */
    private val changes = ConcurrentHashMap<String, MutableStateFlow<Int>>()
    /**
     * Shas whose copy failed a check; contains is false for them until install, remove or a good
     * read clears the mark.
     */
    private val corrupt = ConcurrentHashMap.newKeySet<String>()
    /**
     * Filled only when a cipher exists, so the sealing branches never run without one.
     */
    private val privateShas = ConcurrentHashMap.newKeySet<String>()

    /**
     * A StateFlow emits its current value at once, so a collector gets an immediate read, then one
     * read per counter bump.
     */
    fun observe(sha: String): Flow<ByteArray?> =
        changes.getOrPut(sha) { MutableStateFlow(0) }.map { read(sha) }

    suspend fun put(bytes: ByteArray): String = put(bytes, privateOriginal = false)

    internal suspend fun putPrivate(bytes: ByteArray): String = put(bytes, privateOriginal = true)

    internal fun registerPrivate(shas: Collection<String>) {
        if (privateCipher != null) privateShas.addAll(shas)
    }

    internal suspend fun protectExisting(shas: Collection<String>) {
        if (privateCipher == null) return
        registerPrivate(shas)
        // Called for its side effect: a registered sha whose file lacks the header reaches
        // readOriginal, which reseals it in place.
        shas.forEach { sha -> contains(sha) }
    }

    private suspend fun put(bytes: ByteArray, privateOriginal: Boolean): String {
        val sha = withContext(Dispatchers.Default) { sha256(bytes) }
        // Registering before install makes install seal the first write.
        if (privateOriginal) registerPrivate(listOf(sha))
        install(sha, bytes)
        return sha
    }

    suspend fun read(sha: String): ByteArray? = withContext(Dispatchers.IO) {
        val file = file(sha)
        synchronized(fileLock(file)) { readOriginal(file, sha) }
    }

    internal suspend operator fun contains(sha: String): Boolean = withContext(Dispatchers.IO) {
        val file = file(sha)
        synchronized(fileLock(file)) {
            // The header check comes first so a sealed copy is not opened just to answer contains.
            sha !in corrupt && file.isFile && (
                sha !in privateShas ||
                    file.hasPrivatePaperHeader() ||
                    readOriginal(file, sha) != null
                )
        }
    }

    /** Bytes the local copy takes on disk (a sealed copy with its overhead); null when there is none. */
    fun size(sha: String): Long? = file(sha).takeIf { it.isFile }?.length()

    internal suspend fun install(sha: String, bytes: ByteArray) = withContext(Dispatchers.IO) {
        // 41_943_040 bytes is a 40 MiB cap on the original.
        if (bytes.isEmpty() || bytes.size > 41_943_040 || sha256(bytes) != sha) {
            throw IOException("Attachment digest or length is invalid")
        }
        val file = file(sha)
        synchronized(fileLock(file)) {
            file.writeAtomically(
                if (sha in privateShas || file.hasPrivatePaperHeader()) {
                    requirePrivateCipher().seal(bytes, identity(sha))
                } else {
                    bytes
                },
            )
            corrupt.remove(sha)
        }
        changes[sha]?.update { it + 1 }
    }

    internal suspend fun remove(sha: String) {
        withContext<Unit>(Dispatchers.IO) {
            val file = file(sha)
            synchronized(fileLock(file)) {
                // A missing file counts as removed.
                if (file.exists() && !file.delete()) throw IOException("Could not remove local attachment")
                corrupt.remove(sha)
            }
            changes[sha]?.update { it + 1 }
        }
    }

    private fun file(sha: String): File {
        // require throws IllegalArgumentException for a sha that does not match blobShaFormat,
        // before any path is built.
        require(blobShaFormat.matches(sha))
        return File(directory, sha)
    }

    private fun readOriginal(file: File, sha: String): ByteArray? {
        if (!file.isFile) return null
        // The stored size may exceed the cap by the seal overhead.
        val maxStoredBytes = PRIVATE_PAPER_OVERHEAD + 41_943_040
        if (file.length() !in 1..maxStoredBytes) {
            corrupt += sha
            return null
        }
        var bytes = file.readBytes()
        // The header alone is not enough: plain bytes that begin like a header still hash to sha
        // and are returned unopened.
        val wasProtected = bytes.hasPrivatePaperHeader() && sha256(bytes) != sha
        if (wasProtected) {
            bytes = try {
                requirePrivateCipher().open(bytes, identity(sha))
            } catch (error: IOException) {
                // Only a failed tag marks corruption; other errors, such as a missing key,
                // propagate without a mark.
                if (error.cause is AEADBadTagException) {
                    corrupt += sha
                    return null
                }
                throw error
            }
        }
        if (bytes.size !in 1..41_943_040 || sha256(bytes) != sha) {
            corrupt += sha
            return null
        }
        // A plain copy of a registered sha is replaced by its sealed form once it has been
        // verified.
        if (!wasProtected && sha in privateShas) {
            file.writeAtomically(requirePrivateCipher().seal(bytes, identity(sha)))
        }
        corrupt -= sha
        return bytes
    }

    private fun requirePrivateCipher(): PrivatePaperCipher =
        privateCipher ?: throw IOException("Protected attachment key unavailable")

    private fun identity(sha: String) = directory.parentFile?.name + "/" + sha

    private companion object {
        // Striped locks shared by all stores, selected by the file's absolute path.
        val fileLocks = Array(32) { Any() }

        /**
         * The mask works because the size, 32, is a power of two: and 31 gives 0..31 even for a
         * negative hashCode.
         */
        fun fileLock(file: File): Any = fileLocks[file.absolutePath.hashCode() and (fileLocks.size - 1)]
    }
}
