package ru.rennono.inucar.feature.europrotocol

import okhttp3.CacheControl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import ru.rennono.inucar.data.ApiFailure

// Европротокол → схема. Клиент отправляет фото и заметку (POST), получает 202 + id
// и затем опрашивает GET /{id}. Авторизация — Bearer-токен.
class EuroSchemeApi(
    private val exchange: suspend (Request, Int) -> EuroSchemeReply = ::euroSchemeExchange
) {

    // POST фото+заметка → 202; id задачи извлекается из тела ответа.
    suspend fun submit(photos: List<ByteArray>, note: String, token: String): String {
        val req = request(token).post(euroSchemePayload(photos, note).toRequestBody(jsonType)).build()
        val resp = exchange(req, 45)
        // Only 202 counts as accepted; any other code, even 200, becomes ApiFailure before the
        // body is read.
        if (resp.code != 202) throw ApiFailure(resp.code, null)
        return euroSchemeId(resp.body)
    }

    // GET /{id} → результат схемы. id принимаем только если он соответствует schemeIdPattern.
    suspend fun status(id: String, token: String): EuroSketch? {
        // A mismatched id throws IllegalArgumentException rather than ApiFailure, and no request
        // is sent.
        require(id.matches(schemeIdPattern))
        val req = request(token, id).build()
        val resp = exchange(req, 15)
        // Only 200 yields a result; any other status throws ApiFailure without parsing the body.
        if (resp.code != 200) throw ApiFailure(resp.code, null)
        return euroSchemeResult(resp.body)
    }

    // Без id — базовый адрес схемы, с id — адрес конкретной задачи; всегда в обход кэша.
    private fun request(token: String, id: String? = null): Request.Builder = Request.Builder()
        .url(id?.let { endpoint.newBuilder().addPathSegment(it).build() } ?: endpoint)
        .cacheControl(CacheControl.FORCE_NETWORK)
        .header("Accept", "application/json")
        .header("Authorization", "Bearer $token")

    private companion object {
        // toHttpUrl throws on a malformed URL, so a bad endpoint fails when the companion is first
        // initialised.
        val endpoint = "https://api.example/api/ios/v1/europrotocol/scheme".toHttpUrl()
        val jsonType = "application/json".toMediaType()
    }
}
