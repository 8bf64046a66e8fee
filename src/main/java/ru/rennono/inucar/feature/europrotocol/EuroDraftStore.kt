/*
 * Persists Europrotocol drafts under an account directory: the owner's draft as draft.json with
 * its JPEG photos, and guest drafts as one JSON file per invite identity whose guest fields are
 * sealed by the invite. openGuest first expires stale guest files, then either unseals the
 * existing file or creates one with a 24-hour expiry. saveGuest re-seals only while the stored
 * file still matches the visit's storage id, identity and expiry. Expiry and endGuest drop the
 * sealed payload but keep the file, so an ended invite cannot be reopened until clearGuest removes
 * it.
 */
package ru.rennono.inucar.feature.europrotocol

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.util.Locale
import java.util.UUID

import ru.rennono.inucar.data.local.writeAtomically

class EuroDraftStore(root: File, accountId: String?) {
    internal val directory = euroAccountDirectory(root, accountId)
    private val guestDirectory = File(directory, "guest-drafts")
    // Single-file guest draft of the former layout; moved into guestDirectory by migrateGuest.
    private val previousGuestFile = File(directory, "guest-draft.json")
    private val legacyGuestFile = File(directory, "guest.json")

    fun load(
        guest: Boolean = false,
        now: Instant = Instant.now(),
        zone: ZoneId = ZoneId.systemDefault()
    ): EuroDraft {
        // Guest loads never read draft.json and skip photo cleanup.
        if (guest) return fresh(now, zone)
        // A missing file yields a fresh draft; other read or decode failures propagate.
        val draft = try { euroJson.decodeFromString<EuroDraft>(
            Files.readAllBytes(File(directory, "draft.json").toPath()).decodeToString(throwOnInvalidSequence = true)
        ) } catch (e: NoSuchFileException) { fresh(now, zone) }
        // Photo files no longer referenced by the draft are removed.
        val ids = draft.notice.photos.mapTo(mutableSetOf()) { "${it.id.lowercase(Locale.ROOT)}.jpg" }
        // Ids are lowercased because photoFile names files by UUID.toString(), which is lowercase;
        // a missing photos folder makes listFiles return null, so nothing is deleted.
        directory.resolve("photos").listFiles()
            ?.filter { it.isFile && it.extension == "jpg" && it.name !in ids }
            ?.forEach(File::delete)
        return draft
    }

    fun save(draft: EuroDraft) {
        // Guest fields must be empty, so guest data never lands in the unsealed draft.json.
        require(draft.guestInvite == null && draft.guestPart == EuroDriver() &&
            !draft.guestSent && draft.guestResult == null)
        File(directory, "draft.json").writeAtomically(
            euroJson.encodeToString(draft).encodeToByteArray()
        )
    }

    // Guest drafts are stored sealed with the invite and bounded by an expiry time.
    fun openGuest(
        invite: EuroInvite,
        now: Instant = Instant.now(),
        zone: ZoneId = ZoneId.systemDefault()
    ): StoredEuroGuest {
        require(invite.role == EuroRole.B)
        expireGuests(now)
        val identity = invite.draftIdentity
        val file = guestFile(identity).readGuest()
        if (file != null) {
            check(file.identity == identity)
            val expiry = Instant.ofEpochMilli(file.expiresAt)
            // A file kept with sealed set to null marks an expired or ended slot, so this invite
            // cannot start over with a new one.
            val sealed = file.sealed ?: throw EuroInviteExpired()
            // The binding is rebuilt from the stored metadata and passed with the ciphertext, so
            // opening depends on those values being unchanged.
            val fields = euroJson.decodeFromString<GuestDraftFields>(
                invite.openGuestDraft(sealed, file.binding()).decodeToString(
                    throwOnInvalidSequence = true
                )
            )
            val draft = fresh(now, zone).copy(
                guestInvite = invite.withGuestCredential(fields.credential),
                guestPart = fields.part, guestSent = fields.sent, guestResult = fields.result
            )
            return StoredEuroGuest(draft, expiry, file.storageId)
        }

        // Truncated to milliseconds so the returned expiry equals the stored expiresAt, which
        // saveGuest compares exactly.
        val expiry = Instant.ofEpochMilli(now.plus(Duration.ofHours(24)).toEpochMilli())
        val draft = fresh(now, zone).copy(guestInvite = invite)
        // A new storage id separates this slot from any later slot for the same identity.
        val storageId = UUID.randomUUID().toString()
        saveGuestFields(GuestDraftFile(identity, expiry.toEpochMilli(), storageId), invite, draft)
        return StoredEuroGuest(draft, expiry, storageId)
    }

    fun saveGuest(
        visit: StoredEuroGuest,
        draft: EuroDraft,
        now: Instant = Instant.now()
    ) {
        val invite = checkNotNull(visit.draft.guestInvite)
        // Reference equality ensures the draft carries this visit's own invite object.
        check(draft.guestInvite === invite)

        val file = guestFile(invite.draftIdentity).readGuest()
        // The save goes through only if the file still belongs to this visit and is still sealed;
        // otherwise it was ended, expired or replaced.
        val current = file?.takeIf {
            it.storageId == visit.storageId && it.identity == invite.draftIdentity &&
                it.expiresAt == visit.expiresAt.toEpochMilli() && it.sealed != null
        }
        if (current == null) throw EuroInviteExpired()
        // On expiry the ciphertext is erased before throwing, matching what expireGuests would do.
        if (now >= visit.expiresAt) {
            writeGuest(current.copy(sealed = null))
            throw EuroInviteExpired()
        }
        saveGuestFields(current, invite, draft)
    }

    // Completion and explicit exit erase the ciphertext slot even if the local key had
    // not expired.
    fun endGuest(invite: EuroInvite, expectedStorageId: String? = null) {
        val identity = invite.draftIdentity
        val file = guestFile(identity).readGuest()
        // A missing file, or a different storage id when one is given, leaves the file untouched.
        if (file?.identity == identity && file.sealed != null &&
            (expectedStorageId == null || file.storageId == expectedStorageId)
        ) {
            writeGuest(file.copy(sealed = null))
        }
    }

    fun clearGuest() {
        Files.deleteIfExists(legacyGuestFile.toPath())
        Files.deleteIfExists(previousGuestFile.toPath())
        // deleteRecursively also returns true when the folder does not exist, so only a failed
        // deletion throws.
        guestDirectory.deleteRecursively().also { if (!it) throw IOException("Could not clear guest drafts") }
    }

    fun expireGuests(now: Instant = Instant.now()) {
        Files.deleteIfExists(legacyGuestFile.toPath())
        migrateGuest()
        // Unreadable files are skipped; only files named after their own identity whose expiry has
        // passed get unsealed.
        guestDirectory.listFiles { file -> file.isFile && file.extension == "json" }?.forEach { path ->
            val file = runCatching { path.readGuest() }.getOrNull() ?: return@forEach
            if (path.nameWithoutExtension == file.identity && file.sealed != null &&
                now.toEpochMilli() >= file.expiresAt
            ) writeGuest(file.copy(sealed = null))
        }
    }

    private fun migrateGuest() {
        val file = previousGuestFile.readGuest() ?: return
        // A file already in the new layout wins; the old file is deleted either way.
        if (!guestFile(file.identity).exists()) writeGuest(file)
        Files.deleteIfExists(previousGuestFile.toPath())
    }

    private fun fresh(now: Instant, zone: ZoneId) = EuroDraft(
        EuroNotice(occurredAt = now.toEpochMilli(), timeZoneID = zone.id)
    )

    /**
     * Changing the directory name, identity, expiry or storage id changes this string, which seal
     * and open both receive.
     */
    private fun GuestDraftFile.binding() = "${directory.name}/$identity/$expiresAt/$storageId"

    private fun saveGuestFields(
        current: GuestDraftFile,
        invite: EuroInvite,
        draft: EuroDraft
    ) {
        // Only the credential and guest-side fields are sealed; openGuest rebuilds the rest of the
        // draft fresh.
        val fields = GuestDraftFields(
            invite.credential, draft.guestPart, draft.guestSent, draft.guestResult
        )
        writeGuest(current.copy(
            sealed = invite.sealGuestDraft(
                euroJson.encodeToString(fields).encodeToByteArray(), current.binding()
            )
        ))
    }

    private fun guestFile(identity: String): File {
        // Identities must be 43 characters from letters, digits, underscore and hyphen, so they
        // cannot contain path separators or dots.
        require(identity.length == 43 &&
            identity.all { it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' || it == '_' || it == '-' })
        return File(guestDirectory, "$identity.json")
    }

    private fun File.readGuest(): GuestDraftFile? = try { euroJson.decodeFromString<GuestDraftFile>(
        Files.readAllBytes(toPath()).decodeToString(throwOnInvalidSequence = true)
    ) } catch (e: NoSuchFileException) { null }

    private fun writeGuest(guest: GuestDraftFile) {
        guestFile(guest.identity).writeAtomically(
            euroJson.encodeToString(guest).encodeToByteArray()
        )
    }

    /**
     * UUID.fromString throws on malformed ids, and the normalized form keeps names inside the
     * photos folder.
     */
    fun photoFile(id: String): File = File(directory, "photos/${UUID.fromString(id)}.jpg")

    fun saveCapture(draft: EuroDraft, photo: EuroPhoto, jpeg: ByteArray) {
        photoFile(photo.id).let { file ->
            file.writeAtomically(jpeg)
            // If saving the draft fails, the just-written photo is deleted so it is not left
            // unreferenced.
            try { save(draft) } catch (failure: Exception) { file.delete(); throw failure }
        }
    }

    fun removePhoto(id: String) {
        // The delete result is ignored, so a missing file is not an error.
        photoFile(id).delete()
    }
}
