package ru.rennono.inucar.ui.profile

import android.content.Context
import ru.rennono.inucar.feature.dossier.checkNotificationsEnabled
import ru.rennono.inucar.feature.tryon.TryOnNotices

/**
 * Loads the local notification preferences for one account.
 */
internal class NotificationSettingsLoader(
    private val app: Context,
    private val owner: String?,
) {
    /**
     * Reads the try-on and vehicle-check toggles.
     */
    suspend fun load(): LocalResultSettings = LocalResultSettings(
        render = TryOnNotices.enabled(app, owner),
        check = checkNotificationsEnabled(app, owner),
    )
}
