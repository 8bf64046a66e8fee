/*
 * Lists the states a studio profile can be in, giving each one three string resources: a short
 * title, a longer detail text and a message to show after saving. Callers pick a status and read
 * its resource IDs; the enum does nothing else.
 */
package ru.rennono.inucar.feature.studiowork.settings

import androidx.annotation.StringRes
import ru.rennono.inucar.R

enum class ProfileStatus(
    @StringRes val title: Int,
    @StringRes val detail: Int,
    @StringRes val saved: Int,
) {
    /**
     * New reuses swb_profile_saved_off, so saving a New profile shows the same message as saving
     * an Off profile.
     */
    New(
        R.string.swb_profile_new,
        R.string.swb_profile_new_detail,
        R.string.swb_profile_saved_off,
    ),
    Hidden(
        R.string.swb_profile_hidden,
        R.string.swb_profile_hidden_detail,
        R.string.swb_profile_saved_hidden,
    ),
    Rejected(
        R.string.swb_profile_rejected,
        R.string.swb_profile_rejected_detail,
        R.string.swb_profile_saved_rejected,
    ),
    Pending(
        R.string.swb_profile_pending,
        R.string.swb_profile_pending_detail,
        R.string.swb_profile_saved_pending,
    ),
    Off(
        R.string.swb_profile_off,
        R.string.swb_profile_off_detail,
        R.string.swb_profile_saved_off,
    ),
    Published(
        R.string.swb_profile_published,
        R.string.swb_profile_published_detail,
        R.string.swb_profile_saved_public,
    ),
}
