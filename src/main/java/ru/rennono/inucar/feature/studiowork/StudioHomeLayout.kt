package ru.rennono.inucar.feature.studiowork

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal class StudioHomeLayout(context: Context, accountId: String) {
    private val preferences = context.getSharedPreferences("studio-home", Context.MODE_PRIVATE)
    /**
     * The id is lowercased before hashing, so different spellings of one account share a key.
     */
    private val key = sha256Hex(accountId.lowercase())
    private var hidden by mutableStateOf(preferences.getStringSet(key, emptySet()).orEmpty().toSet())

    val visible: List<StudioHomeCard> get() = studioVisibleHomeCards(hidden)
    val hiddenCards: List<StudioHomeCard> get() = StudioHomeCard.entries.filter { it.name in hidden }

    fun setHidden(card: StudioHomeCard, hide: Boolean) = persist(if (hide) hidden + card.name else hidden - card.name)

    /**
     * Removes only current card names, so stale names stay stored.
     */
    fun showAll() = persist(hidden - StudioHomeCard.entries.map(StudioHomeCard::name).toSet())

    private fun persist(value: Set<String>) {
        // Skips the preferences write when nothing changed.
        if (hidden == value) return
        hidden = value
        preferences.edit().putStringSet(key, value).apply()
    }
}
