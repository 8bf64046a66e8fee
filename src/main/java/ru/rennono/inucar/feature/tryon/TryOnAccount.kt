package ru.rennono.inucar.feature.tryon

import kotlinx.serialization.Serializable

/**
 * Идентификатор аккаунта примерки; должен соответствовать [tryOnIdentifier].
 */
@Serializable
data class TryOnAccount(val id: String) {
    init {
        // Any non-matching id throws IllegalArgumentException when the account is constructed.
        require(tryOnIdentifier.matches(id))
    }
}
