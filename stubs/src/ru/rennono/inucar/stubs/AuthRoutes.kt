/*
 * The stand-in backend (stubs/), sign-in area: auth/email/start|verify (the code goes to the
 * stand-in's log, target/stubs/stand-in.log), auth/telegram/challenge|session (a challenge is
 * confirmed by a request to the t.me link it hands out, which the hosts file sends here),
 * auth/refresh (rotating), auth/logout, auth/email/deletion and auth/telegram/deletion.
 * Other areas read the caller's account with [AuthRoutes.account] / [AuthRoutes.requireAccount].
 */
package ru.rennono.inucar.stubs

import java.time.Duration
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

object AuthRoutes : RouteArea {
    const val BOT = "inucar_stand_in_bot"
    private const val API = "/api/ios/v1"
    private val emailFormat = Regex("[^@\\s]{1,64}@[^@\\s]+\\.[^@\\s]+")
    private const val CODE_ATTEMPTS = 5
    private val CODE_LIFE = Duration.ofMinutes(10)
    private val ACCESS_LIFE = Duration.ofHours(1)
    private val CHALLENGE_LIFE = Duration.ofMinutes(5)

    private class Identity(val id: String, var email: String?, var telegram: String?)
    private class Code(val code: String, val expiresAt: Instant, var attemptsLeft: Int)
    private class Session(val account: String, val provider: String, val refresh: String, val expiresAt: Instant)
    private class Challenge(
        val id: String, val secret: String, val purpose: String, val account: String?, val expiresAt: Instant,
        var telegramUser: String? = null,
    )

    private val accounts = mutableMapOf<String, Identity>()
    private val codes = mutableMapOf<Pair<String, String>, Code>() // (email, purpose)
    private val codeRequests = mutableMapOf<String, MutableList<Instant>>()
    private val sessions = mutableMapOf<String, Session>() // access token
    private val refreshTokens = mutableMapOf<String, Pair<String, String>>() // refresh token -> account, provider
    private val challenges = mutableMapOf<String, Challenge>()

    /** The account of the call's live access token, or null. */
    fun account(call: Call): String? {
        val session = sessions[call.bearer ?: return null] ?: return null
        if (!StandIn.now().isBefore(session.expiresAt)) return null
        return session.account.takeIf { it in accounts }
    }

    /** The account of the call's live access token; refused with 401 without one. */
    fun requireAccount(call: Call): String = account(call) ?: throw Refusal(error(401, "unauthorized"))

    override fun routes(routes: Routes) {
        routes.post("$API/auth/email/start") { call -> startEmail(call) }
        routes.post("$API/auth/email/verify") { call -> verifyEmail(call) }
        routes.post("$API/auth/telegram/challenge") { call -> telegramChallenge(call) }
        routes.get("/$BOT", host = "t.me") { call -> confirmTelegram(call) }
        routes.post("$API/auth/telegram/session") { call -> telegramSession(call) }
        routes.post("$API/auth/refresh") { call -> refresh(call) }
        routes.post("$API/auth/logout") { call -> logout(call) }
        routes.post("$API/auth/email/deletion") { call -> deleteByEmail(call) }
        routes.post("$API/auth/telegram/deletion") { call -> deleteByTelegram(call) }
    }

    override fun forget(account: String) {
        accounts.remove(account)
        sessions.values.removeAll { it.account == account }
        refreshTokens.values.removeAll { it.first == account }
        challenges.values.removeAll { it.account == account }
    }

    private fun startEmail(call: Call): Reply {
        val email = call.string("email")?.trim()?.lowercase()
        if (email == null || !emailFormat.matches(email)) return error(400, "invalid_email")
        val purpose = call.string("purpose") ?: "login"
        when (purpose) {
            "login" -> Unit
            "account_deletion" -> {
                val account = requireAccount(call)
                if (accounts[account]?.email != email) return error(403, "email_mismatch")
            }
            else -> return error(400, "invalid_request")
        }
        val now = StandIn.now()
        val recent = codeRequests.getOrPut(email) { mutableListOf() }.apply { removeAll { it.isBefore(now.minus(CODE_LIFE)) } }
        if (recent.size >= 5) return error(429, "rate_limited")
        recent += now
        val key = email to purpose
        val live = codes[key]?.takeIf { now.isBefore(it.expiresAt) && it.attemptsLeft > 0 }
        val code = live ?: Code("%06d".format(StandIn.random.nextInt(1_000_000)), now.plus(CODE_LIFE), CODE_ATTEMPTS)
        codes[key] = code
        StandIn.log("email code for $email ($purpose): ${code.code}")
        return json(202) {
            put("status", if (live != null) "code_already_sent" else "code_sent")
            put("expiresIn", Duration.between(now, code.expiresAt).seconds.toInt().coerceAtLeast(1))
            put("codeFormat", "digits")
            put("codeLength", 6)
        }
    }

    /** Checks a code sent to [email] for [purpose]; refuses as the app expects (410 / 401 with attemptsLeft). */
    private fun checkCode(email: String, purpose: String, given: String?) {
        val key = email to purpose
        val code = codes[key]
        if (code == null || !StandIn.now().isBefore(code.expiresAt)) {
            codes.remove(key)
            throw Refusal(error(410, "email_code_expired"))
        }
        if (given == null || !Regex("[0-9]{6}").matches(given)) throw Refusal(error(400, "invalid_code"))
        if (given != code.code) {
            code.attemptsLeft -= 1
            if (code.attemptsLeft <= 0) {
                codes.remove(key)
                throw Refusal(error(401, "email_code_attempts_exhausted"))
            }
            throw Refusal(error(401, "email_code_invalid") { put("attemptsLeft", code.attemptsLeft) })
        }
        codes.remove(key)
    }

    private fun verifyEmail(call: Call): Reply {
        val email = call.string("email")?.trim()?.lowercase()
        if (email == null || !emailFormat.matches(email)) return error(400, "invalid_email")
        checkCode(email, "login", call.string("code")?.trim())
        val identity = accounts.values.firstOrNull { it.email == email }
            ?: newAccount(call.string("inviteCode")).also { it.email = email }
        return issue(identity.id, "email")
    }

    private fun newAccount(inviteCode: String?): Identity {
        val identity = Identity(UUID.randomUUID().toString(), null, null)
        accounts[identity.id] = identity
        inviteCode?.let { WalletRoutes.invited(it, identity.id) }
        StandIn.log("new account ${identity.id}")
        return identity
    }

    private fun issue(account: String, provider: String): Reply {
        val access = StandIn.token()
        val refresh = StandIn.token()
        sessions[access] = Session(account, provider, refresh, StandIn.now().plus(ACCESS_LIFE))
        refreshTokens[refresh] = account to provider
        return json(200) {
            put("accessToken", access)
            put("expiresIn", ACCESS_LIFE.seconds.toInt())
            put("refreshToken", refresh)
            putJsonObject("account") { put("id", account) }
            put("provider", provider)
        }
    }

    private fun telegramChallenge(call: Call): Reply {
        val purpose = call.string("purpose") ?: "login"
        val account = when (purpose) {
            "login" -> null
            "account_deletion" -> requireAccount(call).also {
                if (accounts[it]?.telegram == null) return error(403, "telegram_not_linked")
            }
            else -> return error(400, "invalid_request")
        }
        val challenge = Challenge(
            UUID.randomUUID().toString(), StandIn.token(), purpose, account, StandIn.now().plus(CHALLENGE_LIFE),
        )
        challenges[challenge.id] = challenge
        val link = "https://t.me/$BOT?start=${challenge.id.replace("-", "")}"
        StandIn.log("telegram challenge ${challenge.id} ($purpose): confirm by opening $link")
        return json(201) {
            put("challengeId", challenge.id)
            put("secret", challenge.secret)
            put("botUrl", link)
            put("expiresIn", CHALLENGE_LIFE.seconds.toInt())
        }
    }

    /** The bot link: opening it confirms the challenge as Telegram user `user` (query), or the deletion's own user. */
    private fun confirmTelegram(call: Call): Reply {
        val start = call.query["start"].orEmpty()
        val challenge = challenges.values.firstOrNull { it.id.replace("-", "") == start }
            ?.takeIf { StandIn.now().isBefore(it.expiresAt) }
            ?: return Reply(404, "Ссылка устарела.".toByteArray(), "text/plain; charset=utf-8")
        val user = call.query["user"]?.takeIf { it.isNotBlank() }
            ?: challenge.account?.let { accounts[it]?.telegram } ?: "stand-in-user"
        challenge.telegramUser = user
        StandIn.log("telegram challenge ${challenge.id} confirmed by $user")
        return Reply(200, "Вход подтверждён, вернитесь в приложение.".toByteArray(), "text/plain; charset=utf-8")
    }

    /** The challenge of the call (id + secret), live; refused as the app expects otherwise. */
    private fun liveChallenge(call: Call, purpose: String): Challenge {
        val challenge = challenges[call.string("challengeId") ?: ""] ?: throw Refusal(error(410, "challenge_expired"))
        if (challenge.secret != call.string("secret") || challenge.purpose != purpose) throw Refusal(error(401, "challenge_invalid"))
        if (!StandIn.now().isBefore(challenge.expiresAt)) {
            challenges.remove(challenge.id)
            throw Refusal(error(410, "challenge_expired"))
        }
        return challenge
    }

    private fun telegramSession(call: Call): Reply {
        val challenge = liveChallenge(call, "login")
        val user = challenge.telegramUser ?: return json(202) { put("status", "pending") }
        challenges.remove(challenge.id)
        val identity = accounts.values.firstOrNull { it.telegram == user }
            ?: newAccount(call.string("inviteCode")).also { it.telegram = user }
        return issue(identity.id, "telegram")
    }

    private fun refresh(call: Call): Reply {
        val token = call.string("refreshToken") ?: return error(400, "invalid_request")
        val (account, provider) = refreshTokens.remove(token) ?: return error(401, "invalid_refresh_token")
        sessions.values.removeAll { it.refresh == token }
        if (account !in accounts) return error(401, "invalid_refresh_token")
        return issue(account, provider)
    }

    private fun logout(call: Call): Reply {
        requireAccount(call)
        val session = sessions.remove(call.bearer) ?: return error(401, "unauthorized")
        refreshTokens.remove(session.refresh)
        return Reply(204)
    }

    private fun deleteByEmail(call: Call): Reply {
        val account = requireAccount(call)
        val email = call.string("email")?.trim()?.lowercase()
        if (email == null || accounts[account]?.email != email) return error(403, "email_mismatch")
        if (call.json["confirm"] != JsonPrimitive(true)) return error(400, "invalid_request")
        checkCode(email, "account_deletion", call.string("code")?.trim())
        delete(account)
        return json(202) { put("status", "deletion_requested") }
    }

    private fun deleteByTelegram(call: Call): Reply {
        val account = requireAccount(call)
        val challenge = liveChallenge(call, "account_deletion")
        if (challenge.account != account) return error(403, "forbidden")
        val user = challenge.telegramUser ?: return json(202) { put("status", "pending") }
        if (user != accounts[account]?.telegram) return error(403, "telegram_mismatch")
        challenges.remove(challenge.id)
        delete(account)
        return json(202) { put("status", "deletion_requested") }
    }

    private fun delete(account: String) {
        StandIn.log("account $account deleted")
        StandIn.forgetAccount(account)
    }
}
