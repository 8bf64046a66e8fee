/*
 * Holds a signed-in account's identity, built from an auth session response, where blank or
 * whitespace-only names become null.
 */
package ru.rennono.inucar.ui.profile

import java.util.Locale

import ru.rennono.inucar.data.AuthSessionResponse

data class ProfileIdentity(
    val accountId: String,
    val displayName: String? = null,
    val provider: SignInProvider = SignInProvider.Unknown
) {
    val profileName: String?
        get() = displayName?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * Takes the first grapheme cluster matched by \X, so a combined emoji or accented letter stays
     * whole, then uppercases it in the given locale; this is null when there is no name.
     */
    fun avatarInitial(locale: Locale): String? =
        profileName?.let { completeCharacter.find(it)?.value?.uppercase(locale) }

    companion object {
        private val completeCharacter =
            Regex("\\X")

        fun from(
            response: AuthSessionResponse,
            previous: ProfileIdentity? = null
        ): ProfileIdentity {
            // The previous provider is only reused for the same account.
            val samePrincipal = previous?.accountId == response.account.id
            // The provider comes from the response first, then from the previous identity, and is
            // Unknown when neither gives one.
            return ProfileIdentity(
                accountId = response.account.id,
                displayName = response.account.displayName?.trim()?.takeIf { it.isNotEmpty() },
                provider = response.provider?.let { SignInProvider.fromApi(it) }
                    ?: (if (samePrincipal) previous?.provider else null)
                    ?: SignInProvider.Unknown
            )
        }
    }
}
