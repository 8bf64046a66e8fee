/*
 * Every read or change goes through one edit path that switches to the IO dispatcher and holds a
 * mutex, so loads and writes never interleave. The first edit lazily loads the stored set, then
 * each edit applies the caller's update, publishes the result to the flow and writes it to disk
 * only when the set actually changed. Until that first edit, observers see an empty set.
 */
package ru.rennono.inucar.feature.studios

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * Locally stored ids hidden from the directory. Persisted with `AtomicFile` + Json and exposed as
 * an in-memory `StateFlow`; a singleton, so one atomic file is owned by one application-scoped object.
 */
class StudioDirectoryBlocklist private constructor(context: Context) {
    // AtomicFile so a failed write never leaves a half-written file.
    private val file = AtomicFile(File(context.filesDir, "studio-blocklist-v1.json"))
    /**
     * Stays empty until the first read or change triggers the lazy load, so collectors may briefly
     * see emptySet before the stored ids.
     */
    private val ids = MutableStateFlow<Set<String>>(emptySet())
    val blocked: StateFlow<Set<String>> = ids.asStateFlow()

    private val mutex = Mutex()
    private var loaded = false

    /**
     * The identity update only forces the load; since the result equals the current set, nothing
     * is written.
     */
    suspend fun read(): Set<String> = edit { it }

    suspend fun change(update: (Set<String>) -> Set<String>) {
        edit(update)
    }

    private suspend fun edit(update: (Set<String>) -> Set<String>): Set<String> =
        withContext(Dispatchers.IO) {
            mutex.withLock {
                if (!loaded) {
                    ids.value =
                        try {
                            studiosJson.decodeFromString<Set<String>>(file.readFully().decodeToString())
                        } catch (_: IOException) {
                            // A missing file or unreadable JSON both start from an empty set; the
                            // old file is only replaced by the next changing write.
                            emptySet()
                        } catch (_: SerializationException) {
                            emptySet()
                        }
                    loaded = true
                }
                val next = update(ids.value)
                // Set equality, so removing an absent id skips the disk write.
                if (next != ids.value) {
                    // Published before the write, so the session keeps the change even if saving
                    // fails.
                    ids.value = next
                    try {
                        val output = file.startWrite()
                        try {
                            output.write(studiosJson.encodeToString(next).encodeToByteArray())
                            file.finishWrite(output)
                        } catch (_: IOException) {
                            // Discards the partial output, keeping the previous file intact.
                            file.failWrite(output)
                        }
                    } catch (_: IOException) {
                        // Can't open for write: the in-memory value still serves this session.
                    }
                }
                next
            }
        }

    companion object {
        private var instance: StudioDirectoryBlocklist? = null

        /**
         * Synchronized so concurrent first calls build only one instance; the application context
         * keeps it from holding an Activity.
         */
        @Synchronized
        fun get(context: Context): StudioDirectoryBlocklist =
            instance
                ?: StudioDirectoryBlocklist(context.applicationContext).also { instance = it }
    }
}
