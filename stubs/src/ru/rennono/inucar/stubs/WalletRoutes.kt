/*
 * The stand-in backend (stubs/), wallet area: GET wallet gives each account its try-on wallet with
 * the daily allowance of 5 renders, which resets at the next UTC midnight (the stand-in's clock),
 * and the account's invite link and invited count. Try-on routes take a render with [spend]; a
 * studio area may put the account's studio object in [studios], or, once a studio has ended, the
 * day its archived data goes ([archives]).
 */
package ru.rennono.inucar.stubs

import java.time.LocalDate
import java.time.ZoneOffset
import java.util.UUID
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

object WalletRoutes : RouteArea {
    const val DAILY = 5
    private const val API = "/api/ios/v1"

    private class Purse(val invite: String = UUID.randomUUID().toString()) {
        var day: LocalDate = LocalDate.MIN
        var usedToday = 0
        var bonus = 0
        var spent = 0
        var invited = 0
    }

    private val purses = mutableMapOf<String, Purse>()
    /** The `studio` object of an account's wallet (StudioAccount: tier, storage...), set by a studio area. */
    val studios = mutableMapOf<String, JsonObject>()
    /** The `studioArchive.deleteAfter` instant of an account whose studio has ended. */
    val archives = mutableMapOf<String, String>()

    private fun purse(account: String): Purse = purses.getOrPut(account) { Purse() }.apply {
        val today = LocalDate.now(StandIn.clock.withZone(ZoneOffset.UTC))
        if (day != today) {
            day = today
            usedToday = 0
        }
    }

    /** Takes one render from today's allowance, else from the bonus; false when neither is left. */
    fun spend(account: String): Boolean {
        val purse = purse(account)
        when {
            purse.usedToday < DAILY -> purse.usedToday += 1
            purse.bonus > 0 -> purse.bonus -= 1
            else -> return false
        }
        purse.spent += 1
        return true
    }

    /** A new account signed in with [inviteCode]: the inviter's count grows. */
    fun invited(inviteCode: String, account: String) {
        val inviter = purses.entries.firstOrNull { it.value.invite.equals(inviteCode, true) } ?: return
        if (inviter.key == account) return
        inviter.value.invited += 1
    }

    override fun routes(routes: Routes) {
        routes.get("$API/wallet") { call ->
            val account = AuthRoutes.requireAccount(call)
            val purse = purse(account)
            val left = DAILY - purse.usedToday
            val resetsAt = purse.day.plusDays(1).atStartOfDay().toInstant(ZoneOffset.UTC)
            json(200) {
                putJsonObject("wallet") {
                    put("rendersLeft", left + purse.bonus)
                    put("renderCost", 1)
                    put("available", left + purse.bonus)
                    put("reserved", 0)
                    put("spent", purse.spent)
                    put("welcomeGrantPending", false)
                    put("daily_left", left)
                    put("daily_total", DAILY)
                    put("bonus", purse.bonus)
                    put("resets_at", resetsAt.toString())
                    put("invite_link", "https://app.example/api/ios/v1/invite/${purse.invite}")
                    put("invited_count", purse.invited)
                }
                studios[account]?.let { put("studio", it) }
                archives[account]?.let { putJsonObject("studioArchive") { put("deleteAfter", it) } }
            }
        }
    }

    override fun forget(account: String) {
        purses.remove(account)
        studios.remove(account)
        archives.remove(account)
    }
}
