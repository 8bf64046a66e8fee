package ru.rennono.inucar.feature.papers.stories

import ru.rennono.inucar.data.local.LocalRecords

/** Supplies the id for a story saved from a suggestion. */
private fun interface SaveSuggestionIdProvider : () -> String

/** Uses [LocalRecords.newId] as the suggestion story-id provider. */
private fun SaveSuggestionIdProvider(records: LocalRecords): SaveSuggestionIdProvider = SaveSuggestionIdProvider {
    // Uses the same LocalRecords.newId source as saved stories, so both share one id space.
    records.newId()
}
