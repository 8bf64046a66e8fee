/*
 * Keeps a single profile identity in a private shared-preferences file, so a name and provider can
 * be read back later for the same account. Saving replaces whatever account was stored before, and
 * clear wipes it.
 */
package ru.rennono.inucar.ui.profile

import android.content.Context

class ProfileIdentityStore(context: Context) {
    private val preferences = context.getSharedPreferences(FileName, Context.MODE_PRIVATE)

    fun read(accountId: String): ProfileIdentity {
        val snapshot = preferences.all
        // Any account id other than the stored one gets a bare identity: no name and the default
        // Unknown provider.
        if (snapshot[KeyAccountId] != accountId) return ProfileIdentity(accountId)
        return ProfileIdentity(
            accountId = accountId,
            displayName = snapshot[KeyDisplayName] as? String,
            provider = SignInProvider.fromApi(snapshot[KeyProvider] as? String)
        )
    }

    fun save(identity: ProfileIdentity) {
        // All three keys are written in one editor and applied asynchronously, so the stored
        // account id, name and provider change together.
        preferences.edit()
            .putString(KeyAccountId, identity.accountId)
            .putString(KeyDisplayName, identity.displayName)
            .putString(KeyProvider, identity.provider.apiValue)
            .apply()
    }

    fun clear() {
        // After clearing, a read for any account returns a bare identity.
        preferences.edit().clear().apply()
    }

    private companion object {
        private const val FileName = "inucar_profile"
        private const val KeyAccountId = "account_id"
        private const val KeyDisplayName = "display_name"
        private const val KeyProvider = "provider"
    }
}
