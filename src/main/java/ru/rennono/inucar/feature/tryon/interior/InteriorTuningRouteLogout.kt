/*
 * Suspending callable that passes a refresh token straight to the API logout call.
 */
package ru.rennono.inucar.feature.tryon.interior

import ru.rennono.inucar.data.InUCarApi

private class InteriorTuningRouteLogout(private val api: InUCarApi) {
    suspend operator fun invoke(refreshToken: String) {
        api.logout(refreshToken)
    }
}
