/*
 * Derives onboarding progress from a stored storage value: Storage while StudioStorage.from
 * rejects it, otherwise Finished.
 */
package ru.rennono.inucar.feature.studiowork

import ru.rennono.inucar.feature.studiowork.settings.StudioStorage

enum class StudioOnboardingStep {
    Storage,
    Company,
    Finished;

    /**
     * Only Storage advances, to Company, once the value is accepted; every other step returns
     * itself.
     */
    fun confirmed(storage: String?): StudioOnboardingStep =
        when {
            this == Storage && StudioStorage.from(storage) != null -> Company
            else -> this
        }

    companion object {
        fun initial(storage: String?): StudioOnboardingStep =
            when {
                StudioStorage.from(storage) == null -> Storage
                else -> Finished
            }
    }
}
