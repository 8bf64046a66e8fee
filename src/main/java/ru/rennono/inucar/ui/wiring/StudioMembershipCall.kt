/*
 * Binds the API so a membership lookup needs only an access token and may yield null.
 */
package ru.rennono.inucar.ui.wiring

import ru.rennono.inucar.data.InUCarApi
import ru.rennono.inucar.data.StudioMembership

private class StudioMembershipCall(private val api: InUCarApi) {
    suspend operator fun invoke(accessToken: String): StudioMembership? =
        api.studioMembership(accessToken)
}
