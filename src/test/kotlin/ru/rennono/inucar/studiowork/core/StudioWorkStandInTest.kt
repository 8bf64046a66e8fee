/*
 * Exercises the studio's server calls over HTTP after StandIn.start(). Each test gets a fresh
 * email account and signs in with the code read back from StandIn's log. start() then sets that
 * account's entry in WalletRoutes.studios to standard tier on device storage. The tests change
 * that map entry between calls to show that storage switching, client order links, remote signing
 * and the logo upload all follow it. token and accountId are lateinit and set only by start(), so
 * each test relies on it running first.
 */
package ru.rennono.inucar.studiowork.core

import android.app.Application
import java.io.IOException
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.rennono.inucar.feature.studiowork.StudioBook
import ru.rennono.inucar.feature.studiowork.StudioLinkFailure
import ru.rennono.inucar.feature.studiowork.StudioLogo
import ru.rennono.inucar.feature.studiowork.StudioLogoType
import ru.rennono.inucar.feature.studiowork.StudioOrder
import ru.rennono.inucar.feature.studiowork.StudioOrderLinks
import ru.rennono.inucar.feature.studiowork.StudioOrderStatus
import ru.rennono.inucar.feature.studiowork.StudioRemoteSignApi
import ru.rennono.inucar.feature.studiowork.isStudioOrderLink
import ru.rennono.inucar.feature.studiowork.settings.StudioHttp
import ru.rennono.inucar.feature.studiowork.settings.StudioStorage
import ru.rennono.inucar.feature.studiowork.settings.StudioStorageApi
import ru.rennono.inucar.feature.studiowork.studioNaryadEdition
import ru.rennono.inucar.feature.studiowork.studioOrderSnapshot
import ru.rennono.inucar.stubs.StandIn
import ru.rennono.inucar.stubs.WalletRoutes

/** The studio's server side against the stand-in: the storage switch, client order links and remote signing. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StudioWorkStandInTest {
    private val http = OkHttpClient()
    private lateinit var token: String
    private lateinit var accountId: String

    @Before fun start() {
        StandIn.start()
        // A random address gives each run a new account, so studio entries from other runs do not
        // apply.
        val email = "studio-${UUID.randomUUID()}@example.com"
        post("auth/email/start", """{"email":"$email"}""")
        // The six-digit login code is taken from the server's log line for this address.
        // Regex.escape keeps the address's characters literal in the pattern, and checkNotNull
        // fails the setup if no line matched.
        val code = checkNotNull(StandIn.lastLogged(Regex("email code for ${Regex.escape(email)} \\(login\\): ([0-9]{6})")))
        val session = Json.parseToJsonElement(post("auth/email/verify", """{"email":"$email","code":"$code"}""")).jsonObject
        token = session.getValue("accessToken").jsonPrimitive.content
        val account = session.getValue("account").jsonObject.getValue("id").jsonPrimitive.content
        // Each test begins as a standard-tier studio on device storage; the tests later overwrite
        // this entry directly.
        WalletRoutes.studios[account] = buildJsonObject { put("tier", "standard"); put("storage", "device") }
        accountId = account
    }


    /**
     * Posts a JSON body under the api/ios/v1 prefix and returns the raw response text. The status
     * code is not checked here, so an error only shows once the body is parsed.
     */
    private fun post(path: String, body: String): String =
        http.newCall(
            Request.Builder().url("https://api-server.example/api/ios/v1/$path")
                .post(body.toRequestBody("application/json".toMediaType())).build(),
        ).execute().use { it.body!!.string() }

    @Test
    fun storageMovesOnlyWithConsentAndAStagedCopy() = runBlocking {
        var staged = false
        // isPrepared reads the local staged flag, and only the successful server-copy callback
        // sets it. The API therefore sees a prepared copy exactly when one was made.
        val api = StudioStorageApi(StudioHttp(accessToken = { token }), recheckWallet = true, isPrepared = { staged })
        // Moving to the server with consent false is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) {
            runBlocking { api.save(StudioStorage.Device, StudioStorage.Server, consent = false, prepareLocalCopy = { true }) }
        }
        // With consent but a server copy that reports false, the move fails with IOException and
        // staged stays false.
        assertThrows(IOException::class.java) {
            runBlocking { api.save(StudioStorage.Device, StudioStorage.Server, true, prepareServerCopy = { false }, prepareLocalCopy = { true }) }
        }
        // The successful server copy sets staged, and the result reports storage as server.
        val server = api.save(StudioStorage.Device, StudioStorage.Server, true, prepareServerCopy = { staged = true; true }, prepareLocalCopy = { true })
        assertEquals("server", server.storage)
        // Leaving the server needs the book copied back to the device first.
        assertThrows(IOException::class.java) {
            // Consent is false on both calls back to the device, and only the failing local copy
            // makes this one throw. Consent is therefore needed only for moving to the server.
            runBlocking { api.save(StudioStorage.Server, StudioStorage.Device, false, prepareLocalCopy = { false }) }
        }
        assertEquals("device", api.save(StudioStorage.Server, StudioStorage.Device, false, prepareLocalCopy = { true }).storage)
    }

    @Test
    fun orderLinksSigningAndLogoFollowStorageAndTier() = runBlocking {
        val order = StudioOrder(
            id = UUID.randomUUID().toString(), number = 3, createdAt = Instant.now(), clientID = "c1",
            status = StudioOrderStatus.inWork, lines = emptyList(),
        )
        val book = StudioBook.empty(Instant.now()).copy(orders = listOf(order))
        val links = StudioOrderLinks(accessToken = { token })
        val snapshot = studioOrderSnapshot(order, book, "3")
        // Client links live on the server: a studio on device storage is refused.
        assertEquals(403, assertThrows(StudioLinkFailure::class.java) { runBlocking { links.publish(order.id, snapshot) } }.status)
        // Switching this account's entry to server storage lets the same publish call succeed.
        WalletRoutes.studios[accountId] = buildJsonObject { put("tier", "standard"); put("storage", "server") }
        val link = links.publish(order.id, snapshot)
        assertTrue(isStudioOrderLink(link.url))
        // Publishing again for the same order returns the same URL, so a repeated publish does not
        // make a new link.
        assertEquals(link.url, links.publish(order.id, snapshot).url)

        val signing = StudioRemoteSignApi(accessToken = { token })
        val edition = studioNaryadEdition(order, book)
        val pdf = "%PDF-1.4\n%%EOF\n".toByteArray()
        // On the standard tier, remote signing is refused with code max_required even though
        // storage is now server.
        val refused = assertThrows(StudioLinkFailure::class.java) { runBlocking { signing.send(order.id, edition, "s.png", pdf) } }
        assertEquals("max_required", refused.code)
        WalletRoutes.studios[accountId] = buildJsonObject { put("tier", "max"); put("storage", "server") }
        // After the tier is raised to max, the same request is accepted as pending and carries a
        // sign link.
        val request = signing.send(order.id, edition, "s.png", pdf)
        assertEquals("pending", request.status)
        assertNotNull(request.signLink)
        // After cancel, fetch finds nothing, and the second cancel must not throw.
        signing.cancel(order.id)
        assertNull(signing.fetch(order.id))
        signing.cancel(order.id)

        links.revoke(order.id)
        // A link the server no longer knows counts as revoked.
        links.revoke(order.id)

        links.putLogo(StudioLogo(byteArrayOf(1, 2, 3), StudioLogoType.png))
        // The server stores the logo's SHA-256 as 64 characters, the hex length of a 32-byte
        // digest.
        assertEquals(64, WalletRoutes.studios.getValue(accountId).getValue("logoSha256").jsonPrimitive.content.length)
        links.deleteLogo()
    }
}
