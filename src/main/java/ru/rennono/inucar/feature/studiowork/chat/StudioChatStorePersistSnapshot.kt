package ru.rennono.inucar.feature.studiowork.chat

import ru.rennono.inucar.data.apiJson
import ru.rennono.inucar.feature.studiowork.atomicWrite

/**
 * Сохраняет снимок на диск и публикует его. В файл каждая ветка попадает не более чем
 * с 300 последними сообщениями; в data уходит полный снимок.
 */
internal suspend fun StudioChatStore.persistSnapshot(next: ChatSnapshot, wakeDelivery: Boolean) {
    // Only the disk copy is trimmed: 350 messages become the last 300, marked as having older messages.
    val disk = next.copy(
        threads = next.threads.mapValues { (_, thread) ->
            if (thread.messages.size > 300) {
                thread.copy(messages = thread.messages.takeLast(300), hasOlder = true)
            } else {
                thread
            }
        },
    )
    requireCurrent()
    if (wakeDelivery) {
        scheduleDelivery?.invoke()
    }
    // The write finishes before data changes, so published state is already on disk.
    atomicWrite(stateFile, apiJson.encodeToString(ChatSnapshot.serializer(), disk).toByteArray())
    data.value = next
}
