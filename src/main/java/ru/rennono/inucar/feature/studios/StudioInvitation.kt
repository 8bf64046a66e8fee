/*
 * Decides when a studio invitation shows and tracks an account's studio membership in Compose.
 * studioMembership reads a stored answer from private shared preferences and shows it at once only
 * if it is positive. It then refreshes the answer through the API via latestStudioMembership and
 * stores the fresh answer back.
 */
package ru.rennono.inucar.feature.studios

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

import java.io.IOException

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException

/** Shows the invitation when there is no account id or the account is known not to be a member. */
internal fun showsStudioInvitation(
    allowed: Boolean,
    accountReady: Boolean,
    accountId: String?,
    member: Boolean?,
): Boolean = allowed && accountReady && (accountId == null || member == false)

/**
 * A null refresh or an I/O or serialization failure falls back to the cached answer, or else to
 * false. For example, a cached true with an IOException gives true.
 */
internal suspend fun latestStudioMembership(
    cached: Boolean?,
    refresh: suspend () -> Boolean?,
): Boolean = try {
    refresh() ?: (cached ?: false)
} catch (_: IOException) {
    cached ?: false
} catch (_: SerializationException) {
    cached ?: false
}

@Composable
internal fun studioMembership(
    accountId: String,
    api: StudiosApi,
    accessToken: suspend () -> String?,
): Boolean? {
    val context = LocalContext.current
    val preferences = remember(context) {
        context.getSharedPreferences("studii-membership", Context.MODE_PRIVATE)
    }

    // Resets the remembered cache and restarts the refresh when the account or api changes.
    return key(accountId, api) {
        val cachedValue = remember {
            preferences.getString(accountId, null)?.toBooleanStrictOrNull()
        }
        // Only a cached positive answer is shown before the refresh completes.
        val cached = cachedValue.takeIf { it == true }
        // Starts as true or null, so callers see null until the first refresh finishes unless a
        // positive answer was cached.
        val membership = produceState(cached) {
            value = latestStudioMembership(
                cached = cachedValue,
                refresh = {
                    val token = accessToken() ?: return@latestStudioMembership null
                    api.isStudioMember(token).also {
                        // Skips the cache write if the composition left while the request ran.
                        coroutineContext.ensureActive()
                        preferences.edit().putString(accountId, it.toString()).apply()
                    }
                },
            )
        }.value
        membership
    }
}
