package ru.rennono.inucar.feature.papers.stories

/** The story pages' navigation destinations. */
internal sealed interface StoryRoute {
    /** Drafting a fresh page. */
    data object PageDraft : StoryRoute

    /** Writing a draft at one slot. */
    data class Write(val draft: StoryDraft, val slot: DraftSlot) : StoryRoute

    /** Reading a story page. */
    data class Read(val id: String) : StoryRoute

    /** Sharing a story page. */
    data class Share(val id: String) : StoryRoute

    /** Filling in missing prices. */
    data object MissingPrices : StoryRoute

    /** The story path. */
    data object Path : StoryRoute

    /** Editing one suggested page. */
    data class EditSuggestion(val suggestion: StorySuggestion) : StoryRoute

    /** Every page of the story. */
    data object Archive : StoryRoute
}
