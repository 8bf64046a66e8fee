/*
 * Resolves per-account storage folders for Euro-protocol drafts and deletes them, with all disk
 * work run on one shared single-thread dispatcher. Account ids are hashed into folder names, and a
 * null id falls back to a shared guest folder. Erasing an account removes its draft folder plus
 * one cache folder per EuroCacheArea entry.
 */
package ru.rennono.inucar.feature.europrotocol

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json
import java.io.File
import java.io.IOException
import java.security.MessageDigest

/** Один поток ввода-вывода для файлов черновиков. */
val euroDisk = Dispatchers.IO.limitedParallelism(1)

/**
 * Opt-in is needed for explicitNulls; unknown keys in stored JSON are skipped rather than failing
 * decoding, and null values are left out when encoding.
 */
@OptIn(ExperimentalSerializationApi::class)
internal val euroJson: Json = Json {
    encodeDefaults = true
    ignoreUnknownKeys = true
    explicitNulls = false
}

fun euroAccountDirectory(root: File, accountId: String?): File {
    // The folder name is the lowercase hex SHA-256 of the id, always 64 characters, so the raw id
    // never appears in a path.
    val digest = accountId?.let { id ->
        MessageDigest.getInstance("SHA-256")
            .digest(id.encodeToByteArray())
            .joinToString("") { "%02x".format(it) }
    }
    // A null id maps to europrotocol/guest, and any id maps to europrotocol/account-<hash>.
    val folder = digest?.let { "account-$it" } ?: "guest"
    return File(root, "europrotocol/$folder")
}

/**
 * Clears the Euro-protocol files of a deleted account on the disk dispatcher.
 */
internal suspend fun eraseDeletedAccountEuroprotocol(
    context: Context,
    accountId: String,
) {
    // Running on euroDisk keeps this deletion from overlapping other draft file work on the same
    // dispatcher.
    withContext(euroDisk) {
        eraseEuroAccountFiles(
            context.noBackupFilesDir,
            context.cacheDir,
            accountId,
        )
    }
}

/** Clears the local guest notice draft. */
internal suspend fun clearEuroGuestDraft(context: Context, previousAccountId: String?) {
    withContext(euroDisk) {
        EuroDraftStore(context.noBackupFilesDir, previousAccountId).clearGuest()
    }
}

fun eraseEuroAccountFiles(root: File, cache: File, accountId: String) {
    // Blank ids are rejected before any deletion starts.
    require(accountId.isNotBlank())
    val account = euroAccountDirectory(root, accountId)
    val files = listOf(account) + EuroCacheArea.entries.map { it.forAccount(cache, account) }
    // Every delete is tried before any failure is reported; a target that does not exist counts as
    // deleted.
    val results = files.map { it.deleteRecursively() }
    if (results.any { !it }) throw IOException("Could not clear the deleted account's notice files")
}
