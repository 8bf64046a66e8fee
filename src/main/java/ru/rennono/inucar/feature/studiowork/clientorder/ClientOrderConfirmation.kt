package ru.rennono.inucar.feature.studiowork.clientorder

import java.time.Instant

import ru.rennono.inucar.data.ClientSignatureReceipt
import ru.rennono.inucar.feature.studiowork.team.studioUuid

/**
 * A signature confirmed on this device for the given request, used to show
 * the request as signed while the server still reports it pending.
 */
data class ClientOrderConfirmation(
    val requestId: String,
    val receipt: ClientSignatureReceipt,
) {
    /** Whether this is about the request that is actually being shown. */
    fun matches(signing: ClientOrderSigning): Boolean {
        // Both ids go through studioUuid before comparing; if ours does not parse, nothing
        // matches.
        val mine = studioUuid(requestId) ?: return false
        return mine == studioUuid(signing.requestId)
    }

    /**
     * Marks the matching pending signing as signed at the receipt's time;
     * any other load is returned unchanged.
     */
    fun applyTo(load: ClientOrderLoad): ClientOrderLoad {
        if (load !is ClientOrderLoad.Ready) return load
        val signing = load.reply.signing ?: return load
        // Only pending is overridden; any other status from the server wins.
        if (!matches(signing) || signing.status != ClientOrderSigning.Status.pending) return load
        return load.copy(
            reply = load.reply.copy(
                signing = signing.copy(
                    status = ClientOrderSigning.Status.signed,
                    signedAt = java.time.Instant.parse(receipt.signedAt),
                ),
            ),
        )
    }
}
