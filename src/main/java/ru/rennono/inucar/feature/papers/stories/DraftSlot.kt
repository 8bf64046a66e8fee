package ru.rennono.inucar.feature.papers.stories

/** Четыре блока черновика истории. */
enum class DraftSlot { PATH, ABOUT, JOURNAL, SUPPLIES }
