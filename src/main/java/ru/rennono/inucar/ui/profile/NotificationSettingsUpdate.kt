package ru.rennono.inucar.ui.profile

import android.content.Context
import ru.rennono.inucar.feature.dossier.setCheckNotificationsEnabled
import ru.rennono.inucar.feature.tryon.TryOnNotices
import ru.rennono.inucar.ui.wiring.WiringScope

/**
 * Persists a notification choice for the frame that requested it.
 */
internal class NotificationSettingsUpdate(
    private val activeFrame: WiringScope,
    private val render: Boolean,
    private val app: Context,
    private val owner: String?,
    private val enabled: Boolean,
) {
    /**
     * Writes the selected owner-scoped preference unless the frame is no longer current.
     */
    suspend fun run(): Boolean {
        // A replaced frame returns false without writing, so a stale screen cannot persist a
        // choice.
        if (!activeFrame.isCurrent()) return false
        if (render) {
            TryOnNotices.setEnabled(app, owner, enabled)
        } else {
            // The frame test is passed as a function, so it is evaluated when called, not just
            // once here.
            setCheckNotificationsEnabled(
                app = app,
                owner = owner,
                enabled = enabled,
                active = activeFrame::isCurrent,
            )
        }
        return true
    }
}
