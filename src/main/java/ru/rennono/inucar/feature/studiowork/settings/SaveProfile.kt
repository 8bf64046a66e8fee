/*
 * Sends a profile draft with its services to the API and reflects the outcome in Compose states:
 * the returned profile, the draft's published flag, a message resource, and the saving flag.
 */
package ru.rennono.inucar.feature.studiowork.settings

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

import ru.rennono.inucar.R
import ru.rennono.inucar.feature.studiowork.StudioService

private suspend fun saveProfile(
    api: StudioPublicProfileApi,
    draft: StudioProfileDraft,
    services: List<StudioService>,
    message: MutableState<Int?>,
    profileState: MutableState<PublicProfile?>,
    draftState: MutableState<StudioProfileDraft?>,
    saving: MutableState<Boolean>,
) {
    try {
        val profile = api.save(draft.payload(services))
        if (profile == null) {
            message.value = R.string.swb_profile_missing_reply
        } else {
            profileState.value = profile
            // Only the published flag is taken from the reply; the rest of the draft stays as the
            // user edited it.
            draftState.value = draft.copy(published = profile.published)
            message.value = profileSavedMessage(profile)
        }
    } catch (error: CancellationException) {
        // Rethrown so coroutine cancellation is not turned into an error message by the generic
        // handler below.
        throw error
    } catch (error: Exception) {
        message.value = profileError(error, false)
    } finally {
        // Runs on success, failure and cancellation alike, so the saving flag is always cleared.
        saving.value = false
    }
}
