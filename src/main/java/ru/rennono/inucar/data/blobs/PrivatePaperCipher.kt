package ru.rennono.inucar.data.blobs

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.io.File
import java.io.IOException
import java.security.GeneralSecurityException
import java.security.KeyStore
import java.security.Security
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Authenticated sealing of private originals (documents, contracts). A sealed copy is bound to an
 * identity string: it opens only with the same identity, and any changed byte fails to open.
 */
interface PrivatePaperCipher {
    /** @throws IOException when the key is unavailable. */
    fun seal(bytes: ByteArray, identity: String): ByteArray

    /**
     * @throws IOException when the key is unavailable or the copy is not authentic; for a failed
     * authentication tag the cause is [javax.crypto.AEADBadTagException].
     */
    fun open(bytes: ByteArray, identity: String): ByteArray
}

// "IUPP" + format version 1, then the 12-byte GCM nonce, the ciphertext and the 16-byte tag.
private val privatePaperMagic = byteArrayOf(0x49, 0x55, 0x50, 0x50, 0x01)
private const val NONCE_BYTES = 12
private const val TAG_BYTES = 16

/** Bytes a sealed copy adds to its plaintext. */
const val PRIVATE_PAPER_OVERHEAD = 5 + NONCE_BYTES + TAG_BYTES

fun ByteArray.hasPrivatePaperHeader(): Boolean =
    size >= PRIVATE_PAPER_OVERHEAD && privatePaperMagic.indices.all { this[it] == privatePaperMagic[it] }

/** Reads only the first bytes; a missing or unreadable file has no header. */
fun File.hasPrivatePaperHeader(): Boolean = try {
    isFile && length() >= PRIVATE_PAPER_OVERHEAD && inputStream().use { input ->
        val head = ByteArray(privatePaperMagic.size)
        input.read(head) == head.size && head.contentEquals(privatePaperMagic)
    }
} catch (_: IOException) {
    false
}

/** AES-256-GCM with the identity as associated data. */
class AesGcmPrivatePaperCipher(private val key: () -> SecretKey) : PrivatePaperCipher {
    override fun seal(bytes: ByteArray, identity: String): ByteArray = crypt("seal") {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // The provider picks a fresh random nonce (the Android keystore insists on it).
        cipher.init(Cipher.ENCRYPT_MODE, key())
        val nonce = cipher.iv
        check(nonce.size == NONCE_BYTES)
        cipher.updateAAD(identity.toByteArray(Charsets.UTF_8))
        privatePaperMagic + nonce + cipher.doFinal(bytes)
    }

    override fun open(bytes: ByteArray, identity: String): ByteArray {
        if (!bytes.hasPrivatePaperHeader()) throw IOException("Not a sealed private paper")
        return crypt("open") {
            val cipher = Cipher.getInstance(TRANSFORMATION)
            val nonce = bytes.copyOfRange(privatePaperMagic.size, privatePaperMagic.size + NONCE_BYTES)
            cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(TAG_BYTES * 8, nonce))
            cipher.updateAAD(identity.toByteArray(Charsets.UTF_8))
            cipher.doFinal(bytes, privatePaperMagic.size + NONCE_BYTES, bytes.size - privatePaperMagic.size - NONCE_BYTES)
        }
    }

    private inline fun crypt(action: String, block: () -> ByteArray): ByteArray = try {
        block()
    } catch (error: GeneralSecurityException) {
        throw IOException("Private paper $action failed", error)
    } catch (error: IllegalStateException) {
        throw IOException("Private paper $action failed", error)
    }

    private companion object {
        const val TRANSFORMATION = "AES/GCM/NoPadding"
    }
}

/**
 * The cipher backed by a non-exportable key in the Android keystore, created on first use; null
 * where the device has no keystore.
 */
fun platformPrivatePaperCipher(): PrivatePaperCipher? {
    if (Security.getProvider(KEYSTORE) == null) return null
    return AesGcmPrivatePaperCipher(::privatePaperKey)
}

private const val KEYSTORE = "AndroidKeyStore"
private const val KEY_ALIAS = "inucar_private_papers"

@Synchronized
private fun privatePaperKey(): SecretKey {
    val store = KeyStore.getInstance(KEYSTORE).apply { load(null) }
    (store.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
    val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE)
    generator.init(
        KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build(),
    )
    return generator.generateKey()
}
