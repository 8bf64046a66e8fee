/*
 * Decodes Wallet JSON with apiJson and checks when its allowance is built. The allowance is
 * non-null for the expected invite host with a daily total of 5. It is null when the invite host
 * differs or the daily total is 6. Every other field stays fixed, so only these two inputs decide
 * the result.
 */
package ru.rennono.inucar.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class WalletTest {
    private fun wallet(inviteLink: String, dailyTotal: Int = 5) = apiJson.decodeFromString(
        Wallet.serializer(),
        """{"rendersLeft":3,"renderCost":1,"available":3,"daily_left":2,"daily_total":$dailyTotal,"bonus":1,
           "resets_at":"2026-12-17T00:00:00Z","invite_link":"$inviteLink","invited_count":4}""",
    )

    private val invite = "https://app.example/api/ios/v1/invite/8d1f0c2e-5b7a-4c41-9a3e-2f6b8c9d0e1f"

    @Test
    fun dailyAllowanceWithOurInviteLinkIsAccepted() {
        val allowance = wallet(invite).allowance!!
        assertEquals(2, allowance.dailyLeft)
        assertEquals(invite, allowance.inviteLink)
    }

    @Test
    fun allowanceIsRefusedForAForeignInviteHostOrAnOddDailyTotal() {
        // Only the host is swapped and the path is kept, so the host alone makes the allowance
        // null.
        assertNull(wallet(invite.replace("app.example", "evil.example")).allowance)
        assertNull(wallet(invite, dailyTotal = 6).allowance)
    }
}
