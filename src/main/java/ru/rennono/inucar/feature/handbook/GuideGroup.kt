package ru.rennono.inucar.feature.handbook

/** A named group of guide chapters. */
data class GuideGroup(
    val name: String,
    val chapters: List<GuideChapter>,
)
