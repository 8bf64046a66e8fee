/*
 * Checks the scheme API end to end over HTTP with OkHttp, without any UI, after StandIn.start.
 * signIn runs the email code flow: it starts, reads the six-digit code back from StandIn's log,
 * verifies, and keeps the access token. The test submits one photo with the token and lets
 * generateEuroScheme poll status until it returns a sketch. It then checks that a bad token is
 * classified as a sign-in issue.
 */
package ru.rennono.inucar.papers

import android.app.Application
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
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.rennono.inucar.feature.europrotocol.EuroSchemeApi
import ru.rennono.inucar.feature.europrotocol.EuroSchemeIssue
import ru.rennono.inucar.feature.europrotocol.euroSchemeIssue
import ru.rennono.inucar.feature.europrotocol.generateEuroScheme
import ru.rennono.inucar.stubs.StandIn

/** The scheme from photos: a signed-in request gets a sketch; without sign-in it asks to sign in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EuroSchemeStandInTest {
    @Before fun start() { StandIn.start() }

    /**
     * Returns the body text whatever the status code, and use closes the response; body!! throws
     * if the response has none.
     */
    private fun post(path: String, body: String): String = OkHttpClient().newCall(
        Request.Builder().url("https://api-server.example/api/ios/v1/$path")
            .post(body.toRequestBody("application/json".toMediaType())).build(),
    ).execute().use { it.body!!.string() }

    private fun signIn(email: String): String {
        post("auth/email/start", """{"email":"$email"}""")
        // Regex.escape keeps the dots of the address literal in the pattern, and checkNotNull
        // fails the test if no code was logged for that address.
        val code = checkNotNull(StandIn.lastLogged(Regex("email code for ${Regex.escape(email)} \\(login\\): ([0-9]{6})")))
        return Json.parseToJsonElement(post("auth/email/verify", """{"email":"$email","code":"$code"}"""))
            .jsonObject.getValue("accessToken").jsonPrimitive.content
    }

    @Test
    fun photosBecomeASketchForASignedInDriver() = runBlocking {
        val api = EuroSchemeApi()
        val photos = listOf(byteArrayOf(-1, -40, -1, 1, 2, 3))
        // A random address on each run gives every run its own account.
        val token = signIn("scheme-${UUID.randomUUID()}@example.com")
        // Submit and status are handed over as lambdas, and status is called with whatever value
        // generateEuroScheme passes it; checkNotNull fails the test if no sketch comes back.
        val sketch = checkNotNull(generateEuroScheme({ api.submit(photos, "Перекрёсток", token) }, { api.status(it, token) }))
        assertEquals(2, sketch.roads.size)
        assertTrue(sketch.impact != null)
        // runCatching turns the refused submit into its exception; if submit did not throw, the
        // cast of null to Exception throws and fails the test.
        val refused = runCatching { api.submit(photos, "", "not-a-token") }.exceptionOrNull() as Exception
        assertEquals(EuroSchemeIssue.SignIn, euroSchemeIssue(refused, online = true))
    }
}
