/*
 * Checks BlobStore.putPrivate with an AES-GCM cipher over a fresh random 256-bit key. The file
 * written under the returned sha starts with the private-paper header, lacks the plaintext marker
 * and reads back equal. Flipping one bit of the last byte makes read return null and membership
 * false.
 */
package ru.rennono.inucar.data.blobs

import java.io.File
import javax.crypto.KeyGenerator
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class SealedBlobTest {
    @get:Rule val folder = TemporaryFolder()

    private val key = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
    /**
     * The key provider returns the same key on every call, so a second BlobStore instance can open
     * what the first wrote.
     */
    private val cipher = AesGcmPrivatePaperCipher { key }
    private val directory get() = File(folder.root, "account-a/blobs")
    private val original = "%PDF-1.7 полис ОСАГО".toByteArray()

    @Test
    fun privateOriginalIsSealedOnDiskAndOpensAgain() = runBlocking {
        val sha = BlobStore(directory, cipher).putPrivate(original)

        val stored = File(directory, sha).readBytes()
        assertTrue(stored.hasPrivatePaperHeader())
        // ISO_8859_1 maps every byte to one char, so the search scans the raw bytes without
        // decoding errors.
        assertFalse(String(stored, Charsets.ISO_8859_1).contains("PDF-1.7"))
        assertArrayEquals(original, BlobStore(directory, cipher).read(sha))
    }

    @Test
    fun tamperedSealedCopyIsRefused() = runBlocking {
        val sha = BlobStore(directory, cipher).putPrivate(original)
        val file = File(directory, sha)
        val bytes = file.readBytes()
        // xor 1 flips the lowest bit of the final byte, enough to break GCM authentication of the
        // sealed copy.
        bytes[bytes.size - 1] = (bytes[bytes.size - 1].toInt() xor 1).toByte()
        file.writeBytes(bytes)

        val store = BlobStore(directory, cipher)
        assertNull(store.read(sha))
        // A copy that fails to open is also not reported as present in the store.
        assertFalse(sha in store)
    }
}
