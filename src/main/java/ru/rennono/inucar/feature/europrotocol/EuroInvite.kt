/*
 * Builds, parses and uses invitation links for a two-party session, and encrypts each party's
 * driver data with a shared AES-GCM key. The owner calls owner() to create a role A invite with a
 * new id, tokens and a 32-byte key. The guest calls guest() with the link and gets a role B invite
 * holding the same id, invite token and key. Each side seals its own data with seal(), and the
 * peer opens it with open(), passing the sender's role. Guests can also keep drafts under a
 * separate derived key.
 */
package ru.rennono.inucar.feature.europrotocol

import java.net.URI
import java.security.MessageDigest
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.Serializable

/**
 * Invitation to a two-party European Protocol session. The link fragment carries
 * the session id, the invite token and the AES key used to encrypt each
 * participant's driver data.
 */
@Serializable
class EuroInvite(
    val id: String,
    val credential: String,
    val invite: String,
    private val key: String,
    val role: EuroRole,
) {
    /**
     * The fragment holds id, invite token and key separated by dots, which is the layout guest()
     * parses back.
     */
    val link: String
        get() = "https://app.example/europrotocol/invite#$id.$invite.$key"

    /**
     * This is a hash of the whole link, so it changes if any part changes, the key included.
     */
    val draftIdentity: String
        get() = urlEncoder.encodeToString(
            MessageDigest.getInstance("SHA-256").digest(link.encodeToByteArray()),
        )

    fun withGuestCredential(credential: String): EuroInvite {
        // Only role B accepts a replacement credential; any other case throws
        // IllegalArgumentException, and the original invite is left unchanged.
        require(role == EuroRole.B && credential.matches(hexToken))
        return EuroInvite(id, credential, invite, key, role)
    }

    /**
     * Encrypts a guest (role B) draft with a key derived from the invite key;
     * [binding] is authenticated as associated data, so the same binding is
     * needed to open it again.
     */
    fun sealGuestDraft(data: ByteArray, binding: String): String {
        val nonce = randomBytes(12)
        val ciphertext = guestDraftCipher(Cipher.ENCRYPT_MODE, nonce, binding).doFinal(data)
        return urlEncoder.encodeToString(nonce + ciphertext)
    }

    fun openGuestDraft(payload: String, binding: String): ByteArray {
        val all = urlDecoder.decode(payload)
        // The minimum length is the 12-byte nonce plus the 16-byte GCM tag, which is 28 bytes; a
        // wrong binding makes doFinal throw.
        require(all.size >= 12 + 16)
        return guestDraftCipher(
            Cipher.DECRYPT_MODE,
            all.copyOfRange(0, 12),
            binding,
        ).doFinal(all, 12, all.size - 12)
    }

    // The draft key is an HMAC of a fixed label under the invite key, so it
    // differs from the key used for the session parts.
    private fun guestDraftCipher(mode: Int, nonce: ByteArray, binding: String): Cipher {
        require(role == EuroRole.B)
        val draftKey = Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(urlDecoder.decode(key), "HmacSHA256"))
            doFinal("inucar-europrotocol/guest-draft/v1".encodeToByteArray())
        }
        return Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(mode, SecretKeySpec(draftKey, "AES"), GCMParameterSpec(128, nonce))
            updateAAD(binding.encodeToByteArray())
        }
    }

    fun seal(driver: EuroDriver): String {
        val nonce = randomBytes(12)
        val plain = euroJson.encodeToString(EuroDriver.serializer(), driver).encodeToByteArray()
        // The sealer's own role goes into the associated data, so the peer must open the part with
        // sender set to this role.
        val ciphertext = cipher(Cipher.ENCRYPT_MODE, nonce, role).doFinal(plain)
        return urlEncoder.encodeToString(nonce + ciphertext)
    }

    fun open(part: String, sender: EuroRole): EuroDriver {
        val all = urlDecoder.decode(part)
        require(all.size >= 12 + 16)
        val plain = cipher(
            Cipher.DECRYPT_MODE,
            all.copyOfRange(0, 12),
            sender,
        ).doFinal(all, 12, all.size - 12)
        // Strict decoding throws on malformed UTF-8 instead of replacing the bad bytes.
        return euroJson.decodeFromString(
            EuroDriver.serializer(),
            plain.decodeToString(throwOnInvalidSequence = true),
        )
    }

    private fun cipher(mode: Int, nonce: ByteArray, sender: EuroRole): Cipher =
        Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(mode, SecretKeySpec(urlDecoder.decode(key), "AES"), GCMParameterSpec(128, nonce))
            // The associated data ties each part to this session id and to the sender, so a part
            // from another session or from the other role fails the tag check.
            updateAAD("inucar-europrotocol/v1/$id/${sender.wire}".encodeToByteArray())
        }

    companion object {
        fun owner(): EuroInvite = EuroInvite(
            id = UUID.randomUUID().toString(),
            credential = randomToken(),
            invite = randomToken(),
            key = urlEncoder.encodeToString(randomBytes(32)),
            role = EuroRole.A,
        )

        fun guest(link: String): EuroInvite? {
            val raw = link.trim()
            val uri = runCatching { URI(raw) }.getOrNull() ?: return null
            // The link must match the exact scheme, host and path and carry no query, or null is
            // returned.
            if (uri.scheme != "https" || uri.rawAuthority != "app.example" ||
                uri.rawPath != "/europrotocol/invite" || uri.rawQuery != null
            ) return null
            val fragment = uri.rawFragment ?: return null
            val parts = fragment.split('.')
            if (parts.size != 3 || !parts[0].matches(sessionId) ||
                !parts[1].matches(hexToken) || !parts[2].matches(keyToken)
            ) return null
            val decodedKey = runCatching { urlDecoder.decode(parts[2]) }.getOrNull()
                ?: return null
            // Re-encoding must give back the same text, so each 32-byte key has only one accepted
            // form.
            if (decodedKey.size != 32 || urlEncoder.encodeToString(decodedKey) != parts[2]) {
                return null
            }
            // The id is lowercased to match the lowercase UUID.toString output on the owner side,
            // and the guest gets its own random credential.
            return EuroInvite(parts[0].lowercase(), randomToken(), parts[1], parts[2], EuroRole.B)
        }
    }
}
