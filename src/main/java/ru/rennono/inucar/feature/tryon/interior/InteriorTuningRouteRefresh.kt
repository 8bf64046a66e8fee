/*
 * Suspending callable that passes a refresh token to the API refresh call and returns its
 * AuthSessionResponse unchanged.
 */
package ru.rennono.inucar.feature.tryon.interior

import ru.rennono.inucar.data.AuthSessionResponse
import ru.rennono.inucar.data.InUCarApi

private class InteriorTuningRouteRefresh(private val api: InUCarApi) {
    suspend operator fun invoke(refreshToken: String): AuthSessionResponse =
        api.refresh(refreshToken)
}
