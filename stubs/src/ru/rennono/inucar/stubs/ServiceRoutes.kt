/*
 * The stand-in backend (stubs/), service reference area: GET public/service-reference/{reglamenty|rashodniki}
 * on reference.example serves the app's bundled tables (src/main/assets/reference/to-reglamenty-v1.json
 * and rashodniki-v1.json), with their SHA-256 as the ETag ("<sha256>") and in
 * X-Incar-Reference-SHA256, and 304 for a matching If-None-Match. No authorisation.
 */
package ru.rennono.inucar.stubs

import java.io.File

object ServiceRoutes : RouteArea {
    private val files = mapOf(
        "reglamenty" to File("src/main/assets/reference/to-reglamenty-v1.json"),
        "rashodniki" to File("src/main/assets/reference/rashodniki-v1.json"),
    )

    override fun routes(routes: Routes) {
        routes.get("/api/ios/v1/public/service-reference/{name}", host = "reference.example") { call ->
            val file = files[call.params.getValue("name")]?.takeIf { it.isFile } ?: return@get error(404, "reference_not_found")
            val bytes = file.readBytes()
            val hash = sha256Hex(bytes)
            val etag = "\"$hash\""
            if (call.header("If-None-Match") == etag) Reply(304, headers = mapOf("ETag" to etag))
            else Reply(200, bytes, "application/json", mapOf("ETag" to etag, "X-Incar-Reference-SHA256" to hash))
        }
    }
}
