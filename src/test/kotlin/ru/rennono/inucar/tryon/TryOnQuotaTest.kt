/*
 * Checks the daily allowance end to end over HTTP. An account signed in through the email-code
 * flow starts with 5 renders left, and each of five submissions comes back Queued. After that the
 * wallet reads 0, canStartTryOn turns false, and a sixth submission throws TryOnSubmissionRejected
 * with status 402. Sign-in posts JSON with a plain OkHttpClient, reads the six-digit code from
 * StandIn's log and takes accessToken from the verify reply.
 */
package ru.rennono.inucar.tryon

import android.app.Application
import java.io.File
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.rennono.inucar.feature.tryon.JobStatus
import ru.rennono.inucar.feature.tryon.PendingTryOn
import ru.rennono.inucar.feature.tryon.TryOnApi
import ru.rennono.inucar.feature.tryon.TryOnLook
import ru.rennono.inucar.feature.tryon.TryOnSubmissionRejected
import ru.rennono.inucar.feature.tryon.canStartTryOn
import ru.rennono.inucar.stubs.StandIn

/** The daily allowance of 5 renders against the stand-in: the sixth render is refused with 402. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TryOnQuotaTest {
    private val http = OkHttpClient()
    private val look = TryOnLook(filmId = "stek-dynoshield-black")
    private val photo = File("src/main/assets/tryon/Previews/Photo/demo-car.jpg")

    /**
     * Returns the response body as text whatever the HTTP status; use closes the response.
     */
    private fun post(path: String, body: String): String =
        http.newCall(
            Request.Builder().url("https://api-server.example/api/ios/v1/$path")
                .post(body.toRequestBody("application/json".toMediaType())).build(),
        ).execute().use { it.body!!.string() }

    private fun signIn(email: String): String {
        post("auth/email/start", """{"email":"$email"}""")
        // The regex's one group captures the six digits logged for this email; checkNotNull fails
        // at once if no such line was logged.
        val code = checkNotNull(StandIn.lastLogged(Regex("email code for ${Regex.escape(email)} \\(login\\): ([0-9]{6})")))
        val session = Json.parseToJsonElement(post("auth/email/verify", """{"email":"$email","code":"$code"}"""))
        return session.jsonObject.getValue("accessToken").jsonPrimitive.content
    }

    @Test fun allowanceRunsOut() = runBlocking {
        StandIn.start()
        TryOnScreens.fresh()
        // A random UUID in the address gives each run a new account, so the allowance starts full.
        val token = signIn("quota-${UUID.randomUUID()}@example.com")
        // The token lambda is captured once here; every later call on api sends the same session.
        val api = TryOnApi(accessToken = { token })
        val owner = api.accountId()
        val fresh = api.wallet(owner)
        assertEquals(5, fresh.allowance?.dailyLeft)
        assertTrue(canStartTryOn(fresh, look))
        // Each submission gets a new random UUID string, so the five are separate operations on
        // the same owner.
        repeat(5) {
            val job = api.submit(PendingTryOn(owner, UUID.randomUUID().toString(), look), photo)
            assertEquals(JobStatus.Queued, job.status)
        }
        val spent = api.wallet(owner)
        assertEquals(0, spent.allowance?.dailyLeft)
        assertFalse(canStartTryOn(spent, look))
        // assertThrows takes a plain lambda, so the suspending submit is wrapped in its own
        // runBlocking.
        val refused = assertThrows(TryOnSubmissionRejected::class.java) {
            runBlocking { api.submit(PendingTryOn(owner, UUID.randomUUID().toString(), look), photo) }
        }
        assertEquals(402, refused.status)
    }
}
