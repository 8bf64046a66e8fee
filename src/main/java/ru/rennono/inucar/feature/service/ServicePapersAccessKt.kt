/*
 * Marks the hosting window FLAG_SECURE while this composable is in composition. It prefers a
 * dialog's window over the activity's and does nothing if neither is found.
 */
package ru.rennono.inucar.feature.service

import android.view.WindowManager
import androidx.activity.compose.LocalActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.DialogWindowProvider

@Composable
internal fun SecureServicePapersWindow() {
    val view = LocalView.current
    val window = (view.parent as? DialogWindowProvider)?.window
        ?: LocalActivity.current?.window
        ?: return
    DisposableEffect(window) {
        // Only a flag this effect added is cleared on dispose, so a window that was already secure
        // stays secure.
        val wasSecure = window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0
        if (!wasSecure) window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        onDispose {
            if (!wasSecure) window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }
}
