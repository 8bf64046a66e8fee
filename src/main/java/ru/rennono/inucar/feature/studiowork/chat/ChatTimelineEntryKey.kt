/*
 * Function object that maps a timeline entry to its key string.
 */
package ru.rennono.inucar.feature.studiowork.chat

private object ChatTimelineEntryKey : (ChatTimelineEntry) -> String {
    override fun invoke(entry: ChatTimelineEntry): String = entry.key
}
