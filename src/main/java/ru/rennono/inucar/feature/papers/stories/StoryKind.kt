package ru.rennono.inucar.feature.papers.stories

import ru.rennono.inucar.R

/**
 * The kind of a story page, stored by its [key] and shown with its [label] string.
 * Unknown keys fall back to [OTHER].
 */
enum class StoryKind(val key: String, val label: Int) {
    /**
     * Keys are what gets saved; changing one makes older drafts load as OTHER.
     */
    ABOUT("about", R.string.papers_story_about),
    FILM("film", R.string.papers_warranty_film),
    CERAMIC("ceramic", R.string.papers_warranty_ceramic),
    POLISH("polishing", R.string.papers_story_polish),
    CARE("wash_care", R.string.papers_story_care),
    WHEELS("wheels_tires", R.string.papers_story_wheels),
    REPAIR("repair_service", R.string.papers_story_repair),
    PURCHASE("purchase", R.string.papers_story_purchase),
    OTHER("just_because", R.string.papers_story_other);

    companion object {
        /**
         * Null or unknown keys give OTHER; keys must stay unique, as the first match wins.
         */
        fun fromKey(key: String?): StoryKind = entries.firstOrNull { it.key == key } ?: OTHER
    }
}
