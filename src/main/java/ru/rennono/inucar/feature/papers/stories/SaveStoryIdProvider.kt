package ru.rennono.inucar.feature.papers.stories

import ru.rennono.inucar.data.local.LocalRecords

/** Supplies the id for a saved story. */
private fun interface SaveStoryIdProvider : () -> String

/** Uses [LocalRecords.newId] as the story-id provider. */
private fun SaveStoryIdProvider(records: LocalRecords): SaveStoryIdProvider = SaveStoryIdProvider {
    // Runs on each invocation, so every save gets a fresh id.
    records.newId()
}
