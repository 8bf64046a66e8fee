/*
 * Writes an accident notice with its PDF into memory through writeAccidentNotice, then reads it
 * back with readAccidentNotice and readAccidentOriginal. It does this once sealed with an AES-GCM
 * paper cipher tied to an owner string, and once in plain. The header must be read first from the
 * same stream; its encrypted flag, the cipher and the owner decide how the original is read.
 */
package ru.rennono.inucar.papers

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.time.Instant
import java.util.UUID
import javax.crypto.KeyGenerator
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.rennono.inucar.data.blobs.AesGcmPrivatePaperCipher
import ru.rennono.inucar.feature.papers.documents.AccidentNotice
import ru.rennono.inucar.feature.papers.documents.readAccidentNotice
import ru.rennono.inucar.feature.papers.documents.readAccidentOriginal
import ru.rennono.inucar.feature.papers.documents.writeAccidentNotice

/**
 * Each test instance gets a new random 256-bit AES key, so sealed bytes never carry over between
 * tests.
 */
class AccidentNoticeSealTest {
    private val key = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
    /**
     * The key supplier returns this instance's single key every time.
     */
    private val cipher = AesGcmPrivatePaperCipher { key }
    private val pdf = "%PDF-1.4 извещение о ДТП".toByteArray()
    private val notice = AccidentNotice(UUID.randomUUID(), UUID.randomUUID(), Instant.parse("2026-12-01T08:30:00Z"))

    /**
     * Serialises the notice and PDF into memory. With withCipher false no cipher is passed, so the
     * PDF is stored as is.
     */
    private fun stored(withCipher: Boolean, owner: String = "owner"): ByteArray =
        ByteArrayOutputStream().also { writeAccidentNotice(it, notice, pdf, if (withCipher) cipher else null, owner) }.toByteArray()

    @Test
    fun sealedNoticeHidesThePdfAndOpensOnlyForItsOwner() {
        val sealed = stored(withCipher = true)
        // ISO-8859-1 maps every byte to one char, so this checks that the PDF signature appears
        // nowhere in the sealed bytes.
        assertFalse(String(sealed, Charsets.ISO_8859_1).contains("%PDF"))
        DataInputStream(sealed.inputStream()).use { input ->
            val header = readAccidentNotice(input, notice.id)
            assertTrue(header.encrypted)
            // readAccidentNotice takes no cipher, so the notice's header is readable without the
            // key.
            assertEquals(notice, header.notice)
            // Reads the original from where the header read stopped, decrypting it for the
            // matching owner.
            assertArrayEquals(pdf, readAccidentOriginal(input, header, cipher, "owner"))
        }
        // Bound to the owner scope: another account's scope cannot open it.
        val refused = runCatching {
            // A fresh stream is needed because the first one was consumed.
            DataInputStream(sealed.inputStream()).use { input ->
                readAccidentOriginal(input, readAccidentNotice(input, notice.id), cipher, "someone-else")
            }
        }
        // Any exception counts as a refusal; its type is not checked.
        assertTrue(refused.isFailure)
    }

    @Test
    fun plainNoticeReadsBackWithoutAKey() {
        DataInputStream(stored(withCipher = false).inputStream()).use { input ->
            val header = readAccidentNotice(input, notice.id)
            assertFalse(header.encrypted)
            // With no cipher, the plain original comes back byte for byte.
            assertArrayEquals(pdf, readAccidentOriginal(input, header, null, "owner"))
        }
    }
}
