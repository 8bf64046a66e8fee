package ru.rennono.inucar.feature.tryon

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * Decoding always leaves allowance and studioRendersLeft null, because transient properties take
 * their defaults.
 */
@Serializable
data class TryOnWallet(
    val rendersLeft: Int,
    val renderCost: Int,
    /**
     * Free-render allowance state, or null when there is none; the UI then
     * falls back to the plain [rendersLeft] wording.
     *
     * `@Transient`: not part of the wallet's serialized form.
     */
    @Transient val allowance: TryOnAllowance? = null,
    /**
     * Remaining studio renders, or null when not known; the UI then falls
     * back to the single-number [rendersLeft] wording.
     *
     * `@Transient` for the same reason as [allowance] above.
     */
    @Transient val studioRendersLeft: Int? = null,
) {
    init {
        // Negative counts throw IllegalArgumentException, during decoding too; zero is accepted
        // for both.
        require(rendersLeft >= 0 && renderCost >= 0)
    }
}
