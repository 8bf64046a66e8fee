package ru.rennono.inucar.feature.account

import android.content.Intent
import android.net.Uri
import android.content.Context

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect

internal fun hasTelegram(context: Context): Boolean =
    Intent(Intent.ACTION_VIEW, Uri.parse("tg://resolve"))
        .resolveActivity(context.packageManager) != null

/**
 * Whether an app that handles tg:// links is installed; checked again
 * every time the lifecycle reaches ON_RESUME.
 */
@Composable
internal fun rememberTelegramAvailability(): Boolean {
    val context = LocalContext.current
    // Keyed on the context, so a different context recomputes the starting value instead of
    // keeping the old one.
    val available = remember(context) { mutableStateOf(hasTelegram(context)) }
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        available.value = hasTelegram(context)
    }
    return available.value
}
