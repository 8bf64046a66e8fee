/*
 * The stand-in backend (stubs/), studio workspace screens, on studio-backend.example: POST
 * vehicle-recognition for a studio car's photo. The recogniser is a plain stand-in: a readable
 * JPEG always gets the same make and model with "needs confirmation", so the owner checks them in
 * the car form; anything else is "unavailable", and the app falls back to on-device recognition.
 */
package ru.rennono.inucar.stubs

import javax.imageio.ImageIO
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

object StudioCarRoutes : RouteArea {
    private const val HOST = "studio-backend.example"
    private val sources = setOf("photo_library", "camera")

    override fun routes(routes: Routes) {
        routes.post("/api/ios/v1/vehicle-recognition", HOST) { call -> recognize(call) }
    }

    private fun recognize(call: Call): Reply {
        AuthRoutes.requireAccount(call)
        val source = call.string("source")?.takeIf { it in sources } ?: return error(400, "invalid_request")
        // Recognition runs only on the owner's consent.
        if ((call.json["recognitionConsent"] as? JsonPrimitive)?.content != "true") return error(400, "consent_required")
        val image = call.string("imageBase64") ?: return error(400, "invalid_request")
        val bytes = runCatching { java.util.Base64.getDecoder().decode(image) }.getOrNull() ?: return error(400, "invalid_image")
        val readable = runCatching { ImageIO.read(bytes.inputStream()) }.getOrNull() != null
        return json(200) {
            putJsonObject("report") {
                put("source", source)
                put("status", if (readable) "needs_confirmation" else "unavailable")
                putJsonObject("fields") {
                    if (readable) {
                        putJsonObject("make") { put("value", "Lada") }
                        putJsonObject("model") { put("value", "Vesta") }
                    }
                }
            }
        }
    }
}
