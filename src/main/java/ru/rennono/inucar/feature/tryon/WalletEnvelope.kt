/*
 * Turns a serialized wallet envelope into one TryOnWallet: resolved() decodes the nested wallet
 * JSON, picks an allowance, and, when a studio qualifies, folds that allowance into the render
 * counts.
 */
package ru.rennono.inucar.feature.tryon

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class WalletEnvelope(
    val wallet: JsonObject,
    @SerialName("daily_left") val dailyLeft: Int? = null,
    @SerialName("daily_total") val dailyTotal: Int? = null,
    val bonus: Int? = null,
    @SerialName("resets_at") val resetsAt: String? = null,
    @SerialName("invite_link") val inviteLink: String? = null,
    @SerialName("invited_count") val invitedCount: Int? = null,
    val studio: TryOnStudioWallet? = null,
    val studioLookupFailed: Boolean = false
) {
    // Allowance comes from the wallet object first, then from the top-level fields.
    // The studio is kept only if its lookup succeeded and it has a tier.
    fun resolved(): TryOnWallet {
        val base = tryOnJson.decodeFromJsonElement(TryOnWallet.serializer(), wallet)
        // The same wallet JSON is decoded a second time, as allowance fields; only a null value()
        // here sends control to the envelope's top-level fields.
        val nestedAllowance = tryOnJson.decodeFromJsonElement(TryOnAllowanceFields.serializer(), wallet).value()
        val topAllowance = nestedAllowance ?: TryOnAllowanceFields(
            dailyLeft = dailyLeft,
            dailyTotal = dailyTotal,
            bonus = bonus,
            resetsAt = resetsAt,
            inviteLink = inviteLink,
            invitedCount = invitedCount
        ).value()
        val availableStudio = studio?.takeIf { current ->
            !studioLookupFailed && !current.tier.isNullOrBlank()
        }
        // Example: with a tiered studio and an allowance of dailyLeft 3 and bonus 2, rendersLeft
        // and studioRendersLeft both become 5; otherwise rendersLeft keeps the wallet's value and
        // studioRendersLeft is null.
        val flattenStudio = availableStudio != null && topAllowance != null
        return base.copy(
            rendersLeft = if (flattenStudio) topAllowance.dailyLeft + topAllowance.bonus else base.rendersLeft,
            allowance = topAllowance,
            studioRendersLeft = if (flattenStudio) topAllowance.dailyLeft + topAllowance.bonus else null
        )
    }
}
