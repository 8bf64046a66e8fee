package ru.rennono.inucar.garage

import android.app.Application
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.UUID
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.rennono.inucar.feature.garage.RecognizedVehicle
import ru.rennono.inucar.feature.garage.VehiclePhotoRecognitionResult
import ru.rennono.inucar.feature.garage.VehicleRecognitionGateway
import ru.rennono.inucar.feature.garage.recognizeVehiclePhoto
import ru.rennono.inucar.feature.tryon.ManagedVehicleRecognition
import ru.rennono.inucar.feature.tryon.TryOnApi
import ru.rennono.inucar.stubs.StandIn

/** Make, model and body from the vehicle's photo: the server route, and the on-device fallback. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PhotoRecognitionTest {
    @Before fun start() { StandIn.start() }

    private fun post(path: String, body: String): String = OkHttpClient().newCall(
        Request.Builder().url("https://api-server.example/api/ios/v1/$path")
            .post(body.toRequestBody("application/json".toMediaType())).build(),
    ).execute().use { it.body!!.string() }

    private fun signIn(email: String): String {
        post("auth/email/start", """{"email":"$email"}""")
        val code = checkNotNull(StandIn.lastLogged(Regex("email code for ${Regex.escape(email)} \\(login\\): ([0-9]{6})")))
        return Json.parseToJsonElement(post("auth/email/verify", """{"email":"$email","code":"$code"}"""))
            .jsonObject.getValue("accessToken").jsonPrimitive.content
    }

    private val photo: ByteArray = ByteArrayOutputStream().also {
        ImageIO.write(BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", it)
    }.toByteArray()

    private suspend fun recognize(gateway: VehicleRecognitionGateway, bytes: ByteArray?) =
        recognizeVehiclePhoto({ bytes }, gateway::recognize) { found: RecognizedVehicle ->
            listOfNotNull(found.make, found.model, found.body)
        }

    @Test
    fun theServerFillsMakeModelAndBodyWhileOnDeviceAloneFails() = runBlocking {
        val token = signIn("photo-${UUID.randomUUID()}@mail.example")
        // Its own connection pool: the shared one must not keep connections to a stand-in that a later sandbox restarts.
        val api = TryOnApi(accessToken = { token }, client = OkHttpClient())
        val owner = api.accountId()
        val server = ManagedVehicleRecognition(
            isAuthorized = { true },
            request = { source, jpeg, _ -> api.recognizeVehicle(owner, source, jpeg) },
        )
        assertEquals(
            VehiclePhotoRecognitionResult.Applied(listOf("Lada", "Vesta", "sedan")),
            recognize(VehicleRecognitionGateway.forGarage(server), photo),
        )
        // Without the server the device has no vehicle model: the garage shows an error, not empty facts.
        assertEquals(VehiclePhotoRecognitionResult.Error, recognize(VehicleRecognitionGateway.forGarage(null), photo))
        assertEquals(VehiclePhotoRecognitionResult.Error, recognize(VehicleRecognitionGateway.forGarage(server), null))
    }
}
