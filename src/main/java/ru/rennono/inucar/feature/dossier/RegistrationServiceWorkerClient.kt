package ru.rennono.inucar.feature.dossier

import android.webkit.ServiceWorkerClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse

/** Blocks service worker requests unless they are currently allowed and go to a registration host. */
@Suppress("NewApi")
class RegistrationServiceWorkerClient : ServiceWorkerClient() {
    /**
     * Null lets WebView load the request; the flag and the host check must both pass.
     */
    override fun shouldInterceptRequest(request: WebResourceRequest): WebResourceResponse? =
        if (registrationServiceWorkerAllowed && allowsRegistrationRequest(request.url.toString())) {
            null
        } else {
            blockedRegistrationRequest()
        }
}
