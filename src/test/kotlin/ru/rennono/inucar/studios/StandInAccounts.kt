package ru.rennono.inucar.studios

import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import ru.rennono.inucar.stubs.StandIn

/** A signed-in stand-in account: its id and access token (the email code is read from the stand-in's log). */
data class StandInAccount(val id: String, val token: String)

/**
 * One client shared by every call in this file.
 */
private val http = OkHttpClient()

fun standInPost(url: String, body: String, token: String? = null): JsonObject =
    http.newCall(
        Request.Builder().url(url).post(body.toRequestBody("application/json".toMediaType()))
            .apply { token?.let { header("Authorization", "Bearer $it") } }.build(),
    ).execute().use { Json.parseToJsonElement(it.body!!.string()).jsonObject }

fun standInAccount(): StandInAccount {
    val email = "studio-${UUID.randomUUID()}@example.com"
    val api = "https://api-server.example/api/ios/v1"
    standInPost("$api/auth/email/start", """{"email":"$email"}""")
    // The email is escaped so its dots and dashes match literally. The code exists only after
    // start and must be read before verify. checkNotNull fails if no log line matched.
    val code = checkNotNull(StandIn.lastLogged(Regex("email code for ${Regex.escape(email)} \\(login\\): ([0-9]{6})")))
    val session = standInPost("$api/auth/email/verify", """{"email":"$email","code":"$code"}""")
    return StandInAccount(
        session.getValue("account").jsonObject.getValue("id").jsonPrimitive.content,
        session.getValue("accessToken").jsonPrimitive.content,
    )
}
