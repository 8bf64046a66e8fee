package ru.rennono.inucar.feature.tryon

import ru.rennono.inucar.R

/** Title and body string resources of the notice posted when a try-on finishes. */
enum class TryOnCompletionKind(val title: Int, val body: Int) {
    Ready(R.string.tryon_notification_ready, R.string.tryon_notification_ready_detail),
    /**
     * Failed and ShareReady share one body string; only their titles tell them apart.
     */
    Failed(R.string.tryon_notification_failed, R.string.tryon_notification_result_detail),
    ShareReady(R.string.tryon_notification_share_ready, R.string.tryon_notification_result_detail)
}
