/*
 * Calls request once, for the first ready image of the current result.
 */
package ru.rennono.inucar.feature.tryon

class TryOnResultPermissionOffer {
    private var offered = false

    fun onImage(current: Boolean, imageReady: Boolean, request: () -> Unit) {
        if (offered || !current || !imageReady) return
        offered = true
        request()
    }
}
