/*
 * On dispose, closes the visit for its owner unless the activity is being recreated for a
 * configuration change; a null activity still closes it.
 */
package ru.rennono.inucar.feature.tryon.interior

import android.app.Activity

import androidx.compose.runtime.DisposableEffectResult

private class VisitCloseEffect(
    private val activity: Activity?,
    private val visits: InteriorVisitPhotos<*>,
    private val visit: String,
    private val owner: String,
) : DisposableEffectResult {
    override fun dispose() {
        // The visit stays open across configuration changes.
        if (activity?.isChangingConfigurations == true) return
        visits.close(visit, owner)
    }
}
