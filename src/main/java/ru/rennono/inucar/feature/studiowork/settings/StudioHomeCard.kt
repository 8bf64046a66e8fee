package ru.rennono.inucar.feature.studiowork.settings

import androidx.annotation.StringRes
import ru.rennono.inucar.R

/**
 * Blocks of the studio home dashboard that the user can hide. By default every block is shown.
 */
enum class StudioHomeCard(@StringRes val title: Int) {
    /**
     * Entry names are stored as strings, so renaming one changes what stored hidden sets refer to.
     */
    hero(R.string.swb_cards_hero),
    funnel(R.string.swb_cards_funnel),
    ring(R.string.swb_cards_ring),
    statuses(R.string.swb_cards_statuses),
    week(R.string.swb_cards_week),
    inWork(R.string.swb_cards_in_work),
    agenda(R.string.swb_cards_agenda),
}
