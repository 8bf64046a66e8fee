package ru.rennono.inucar.feature.papers.stories

/**
 * Состояние чтения сохранённых историй: ещё читаются, прочитаны
 * (живые и корзина) или не читаются.
 */
internal sealed interface StoriesLoad {
    /** Сохранённое пока не прочитано. */
    data object Loading : StoriesLoad

    /**
     * Saved stories were read: the live ones, plus the trash of removed stories.
     */
    data class Read(val live: List<Story>, val trash: List<RemovedStory>) : StoriesLoad

    /** Сохранённое прочитать не удалось. */
    data object Unreadable : StoriesLoad
}
