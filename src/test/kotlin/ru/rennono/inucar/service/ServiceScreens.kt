package ru.rennono.inucar.service

import android.app.Activity
import android.provider.MediaStore
import androidx.compose.ui.test.junit4.ComposeTestRule
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import ru.rennono.inucar.start.AppStart

/** The system camera as the app starts it (other requests, such as the notification permission, may come first). */
fun ComposeTestRule.cameraStarted(activity: Activity): ShadowActivity.IntentForResult {
    var camera: ShadowActivity.IntentForResult? = null
    AppStart.waitFor(this) {
        camera = generateSequence { shadowOf(activity).nextStartedActivityForResult }.firstOrNull { it.intent.action == MediaStore.ACTION_IMAGE_CAPTURE }
        camera != null
    }
    return camera!!
}

/**
 * Runs [work] on a background thread until [ok] holds, while the main thread waits in real time
 * and keeps running its looper (the store's readers and writers also post to it).
 */
@OptIn(DelicateCoroutinesApi::class)
fun <T> ComposeTestRule.background(work: suspend () -> T, ok: (T) -> Boolean = { true }): T {
    val result = AtomicReference<Result<T>?>(null)
    val job = GlobalScope.launch(Dispatchers.IO) {
        while (isActive) {
            val value = runCatching { work() }
            if (value.isFailure || ok(value.getOrThrow())) { result.set(value); break }
            delay(100)
        }
    }
    try { AppStart.waitFor(this, 20) { result.get() != null } } finally { job.cancel() }
    return result.get()!!.getOrThrow()
}
