package ru.rennono.inucar.feature.studiowork.chat

import java.io.File
import java.lang.ref.WeakReference
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex

/**
 * Shared per-directory state: one process-wide registry hands out one journal
 * per directory for as long as it is still referenced.
 */
private class ChatJournal {
    val mutex = Mutex()
    val sender = Mutex()
    val listLock = Mutex()
    val threadLock = Mutex()
    val data = MutableStateFlow<ChatSnapshot?>(null)
    val status = MutableStateFlow(ChatActivity())

    companion object {
        private val open = mutableMapOf<File, WeakReference<ChatJournal>>()

        @Synchronized
        fun forDirectory(directory: File): ChatJournal {
            // Relative and absolute paths to one directory map to the same journal.
            val key = directory.absoluteFile
            open[key]?.get()?.let { return it }
            // Cleared entries are pruned only on a miss.
            open.entries.removeAll { it.value.get() == null }
            // Weakly held: once unreferenced, a later call builds a fresh journal.
            return ChatJournal().also { open[key] = WeakReference(it) }
        }
    }
}
