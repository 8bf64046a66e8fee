package ru.rennono.inucar.studios

import android.app.Application
import java.util.Base64
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.rennono.inucar.data.ApiFailure
import ru.rennono.inucar.data.ClientSignatureSubmission
import ru.rennono.inucar.data.InUCarApi
import ru.rennono.inucar.feature.studiowork.clientorder.ClientOrderSigning
import ru.rennono.inucar.feature.studiowork.clientorder.StudioLinkParser
import ru.rennono.inucar.feature.studiowork.clientorder.decodeClientOrder
import ru.rennono.inucar.feature.studiowork.settings.StudioHttp
import ru.rennono.inucar.stubs.StandIn
import ru.rennono.inucar.stubs.StudioLinksRoutes
import ru.rennono.inucar.ui.shell.ClientOrderLink

/**
 * A client opens a studio order link and signs the work order. StudioLinkParser's blank constants
 * refuse every link, so the chain is run from the step after parsing: the order reply and the
 * signing calls that StudioOrderDestination and ClientSignatureFlow make.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ClientOrderStandInTest {
    @Before fun start() { StandIn.start() }

    private val snapshot = Json.parseToJsonElement(
        """{"studio":{"name":"MGK Detailing","phone":"+7 900 000-00-01","address":"ул. Примерная, 1"},
            "order":{"number":"А-17","status":"inWork"},"works":[{"name":"Керамика","quantity":1,"priceRubles":30000}],
            "money":{"totalRubles":30000,"paidRubles":10000,"remainingRubles":20000},"documents":{"naryad":"unsigned"}}""",
    ).jsonObject
    private val pdf = "%PDF-1.4\n% naryad\n".toByteArray()
    private val png = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A, 0, 0, 0, 0)

    @Test
    fun clientReadsTheOrderAndSignsTheWorkOrder() = runBlocking {
        val (token, sign) = StudioLinksRoutes.publish(snapshot, pdf)
        // The parser's host and token patterns are blank: the app refuses the link itself.
        assertNull(StudioLinkParser.parse("inucar://z/$token"))

        val reply = decodeClientOrder(StudioHttp().json("public/order-links/$token", headers = mapOf("X-Sign-Token" to sign!!)), hasSignKey = true)
        assertEquals("А-17", reply.snapshot.order.number)
        val signing = checkNotNull(reply.signing)
        assertEquals(ClientOrderSigning.Status.pending, signing.status)

        val client = standInAccount()
        val api = InUCarApi()
        val link = ClientOrderLink(token, sign)
        val document = api.clientDocument(client.token, link, signing.requestId)
        val receipt = api.submitClientSignature(
            client.token, link, signing.requestId,
            ClientSignatureSubmission(document.sha, "Иван Петров", Base64.getEncoder().encodeToString(png), true),
        )
        assertEquals("Иван Петров", api.clientSignature(client.token, link, signing.requestId).signerName)
        assertEquals(receipt.signedAt, api.clientOrder(link).signing?.signedAt)

        // Another account can't take over or read the signature.
        val other = standInAccount()
        val taken = assertThrows(ApiFailure::class.java) { runBlocking { api.clientSignature(other.token, link, signing.requestId) } }
        assertEquals("claimed_by_other", taken.details?.error)
        // Without the sign token the order shows without its signing block.
        assertNull(decodeClientOrder(StudioHttp().json("public/order-links/$token"), hasSignKey = false).signing)
    }
}
