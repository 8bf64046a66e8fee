package ru.rennono.inucar.feature.studiowork.settings

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import ru.rennono.inucar.feature.studiowork.sha256Hex

/** Which studio-home cards the user has hidden. Absent = shown. Kept in its own prefs file. */
class StudioHomeCards(context: Context, accountId: String) {
    private val preferences = context.getSharedPreferences("studio_home_cards", Context.MODE_PRIVATE)
    /**
     * The account id is lowercased before hashing, so ids differing only in case share one hidden
     * set.
     */
    private val key = sha256Hex(accountId.lowercase())
    private val state = MutableStateFlow(parseHomeCards(preferences.getStringSet(key, emptySet()) ?: emptySet()))
    val hidden: StateFlow<Set<StudioHomeCard>> = state.asStateFlow()

    fun setHidden(card: StudioHomeCard, hidden: Boolean) =
        update(if (hidden) state.value + card else state.value - card)

    /** Re-show everything (no hidden cards). Stores an empty set. */
    fun showAll() = update(emptySet())

    private fun update(next: Set<StudioHomeCard>) {
        // An unchanged set skips both the prefs write and the state emission.
        if (state.value == next) return
        // apply() writes asynchronously; state changes immediately without waiting for disk.
        preferences.edit().putStringSet(key, next.map { it.name }.toSet()).apply()
        state.value = next
    }
}
