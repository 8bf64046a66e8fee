package ru.rennono.inucar.garage

import android.app.Application
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.UUID
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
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

    private val photo: ByteArray = ByteArrayOutputStream().also {
        ImageIO.write(BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", it)
    }.toByteArray()

    private suspend fun recognize(gateway: VehicleRecognitionGateway, bytes: ByteArray?) =
        recognizeVehiclePhoto({ bytes }, gateway::recognize) { found: RecognizedVehicle ->
            listOfNotNull(found.make, found.model, found.body)
        }

    @Test
    fun theServerFillsMakeModelAndBodyWhileOnDeviceAloneFails() = runBlocking {
        val token = GarageTestCalls.signIn("photo-${UUID.randomUUID()}@mail.example")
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
