/*
 * Lists the trial failure kinds, each mapped to a string resource id used as its message.
 */
package ru.rennono.inucar.feature.studios

import kotlinx.serialization.Serializable

import ru.rennono.inucar.R

/**
 * kotlinx.serialization encodes entries by name, so renaming one changes its encoded form.
 */
@Serializable
enum class TrialFailure(val message: Int) {
    ContactRequired(R.string.studios_trial_error_contact_required),
    Rejected(R.string.studios_trial_rejected),
    RateLimited(R.string.studios_trial_rate_limit),
    Uncertain(R.string.studios_trial_uncertain),
    Offline(R.string.studios_trial_offline),
    Failed(R.string.studios_trial_failed)
}
