package ru.rennono.inucar.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.PreferencesFactory
import androidx.datastore.preferences.preferencesDataStore

/** Corrupted session data is replaced with empty preferences. */
private val Context.sessionDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "inucar_session",
    corruptionHandler = ReplaceFileCorruptionHandler { PreferencesFactory.createEmpty() },
)
