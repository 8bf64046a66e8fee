package ru.rennono.inucar.feature.papers.stories

/**
 * Два источника предложения «история из этой записи».
 *
 * - [LOOK] — `assembled`-образ гаража.
 * - [SERVICE] — запись из сервисных книжек.
 */
enum class SuggestionKind(
    /** Ключ в payload записи — ссылка на исходник. */
    val itemKey: String,
    /** Ключ списка отклонённых идентификаторов. */
    val metaKey: String,
    /** Вид будущей истории. */
    val storyKind: StoryKind,
    /** Происхождение исходника. */
    val origin: String,
) {
    /**
     * Each kind has its own payload key and dismissed-ID list, so keys must stay distinct between
     * kinds to keep dismissals separate.
     */
    LOOK("sourceLookID", "dismissedLookIDs", StoryKind.FILM, "assembled"),
    SERVICE("sourceServiceRecordID", "dismissedServiceRecordIDs", StoryKind.REPAIR, "service_log"),
}
