/*
 * Decides whether Russian services are shown, from the app language or a stored opt-in. The opt-in
 * sits in private preferences behind one property; a flow emits it on collection and after each
 * change or clear, skipping repeats, and one shared instance is made lazily.
 */
package ru.rennono.inucar.feature.account

import android.content.Context
import android.content.SharedPreferences

import androidx.core.content.ContextCompat

import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Either a Russian app language or the opt-in alone is enough.
 */
internal fun allowsRussianServices(language: AppLanguage, optedIn: Boolean): Boolean =
    language == AppLanguage.Russian || optedIn

class AppContentPolicy(context: Context) {
    private val app = context.applicationContext
    private val preferences = app.getSharedPreferences("inucar_locale", Context.MODE_PRIVATE)
    val optInChanges: Flow<Boolean> = callbackFlow {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            // A null key means the preferences were cleared.
            if (key == null || key == RUSSIAN_SERVICES) trySend(russianServicesOptIn)
        }
        preferences.registerOnSharedPreferenceChangeListener(listener)
        // Sends the current value at once so collectors need not wait for a change.
        trySend(russianServicesOptIn)
        awaitClose { preferences.unregisterOnSharedPreferenceChangeListener(listener) }
    }.distinctUntilChanged()

    var russianServicesOptIn: Boolean
        get() = preferences.getBoolean(RUSSIAN_SERVICES, false)
        set(value) {
            preferences.edit().putBoolean(RUSSIAN_SERVICES, value).apply()
        }

    fun showsRussianServices(): Boolean =
        ContextCompat.getContextForLanguage(app).resources.configuration.let { configuration ->
            allowsRussianServices(AppLanguage.forConfiguration(configuration), russianServicesOptIn)
        }

    companion object {
        private const val RUSSIAN_SERVICES = "russian_services"
        @Volatile private var instance: AppContentPolicy? = null
        /**
         * Double-checked locking: the volatile read skips the lock once built, and the second
         * check stops two threads each creating one.
         */
        fun get(context: Context): AppContentPolicy = instance ?: synchronized(this) {
            instance ?: AppContentPolicy(context).also { instance = it }
        }
    }
}
