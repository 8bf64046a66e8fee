/*
 * The stand-in backend (stubs/), public reference area: GET public/reference/{name} serves the
 * documents stubs/reference/<name>.json (JSON with a numeric meta."версия", as the app checks),
 * with their SHA-256 as the ETag ("<sha256>") and in X-Incar-Reference-SHA256, and 304 for a matching
 * If-None-Match. No authorisation. A name without a file gives 404.
 */
package ru.rennono.inucar.stubs

import java.io.File

object ReferenceRoutes : RouteArea {
    private val nameFormat = Regex("[a-z0-9][a-z0-9_-]{0,79}")
    private val folder = File("stubs/reference")

    override fun routes(routes: Routes) {
        routes.get("/api/ios/v1/public/reference/{name}") { call ->
            val name = call.params.getValue("name")
            if (!nameFormat.matches(name)) return@get error(400, "invalid_name")
            val file = File(folder, "$name.json").takeIf { it.isFile } ?: return@get error(404, "reference_not_found")
            val bytes = file.readBytes()
            val hash = sha256Hex(bytes)
            val etag = "\"$hash\""
            if (call.header("If-None-Match") == etag) Reply(304, headers = mapOf("ETag" to etag))
            else Reply(200, bytes, "application/json", mapOf("ETag" to etag, "X-Incar-Reference-SHA256" to hash))
        }
    }
}
