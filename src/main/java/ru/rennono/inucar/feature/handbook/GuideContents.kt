package ru.rennono.inucar.feature.handbook

/**
 * Модель содержимого руководства: блоки hero / europrotocol / roadGroup / otherGroups / documents / footer.
 */
data class GuideContents(
    val hero: GuideChapter?,
    val europrotocol: GuideChapter?,
    val roadGroup: GuideGroup?,
    val otherGroups: List<GuideGroup>,
    val showDocuments: Boolean,
    val showShelf: Boolean,
    val showFooter: Boolean
) {
    /** true, когда не показывается ни одна глава, ни документы, ни футер (полка не учитывается). */
    val noMatches: Boolean
        get() {
            // An empty otherGroups list counts as no chapter, the same as a null group.
            val hasAnyChapter = hero != null
                || europrotocol != null
                || roadGroup != null
                || otherGroups.isNotEmpty()
            // Contents that show only the shelf still report no matches.
            return !showFooter && !hasAnyChapter && !showDocuments
        }
}
