package ru.rennono.inucar.feature.dossier

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

import ru.rennono.inucar.feature.garage.GarageHttp
import ru.rennono.inucar.feature.garage.isFullVin

/**
 * Источник данных NHTSA vPIC: декодирует VIN через [GarageHttp].
 */
object VpicSource {

    private val endpoint = "https://vpic.nhtsa.dot.gov/api/vehicles/DecodeVinValues"
        .toHttpUrl()

    private val http = GarageHttp(20)

    /**
     * Поля vPIC-записи для [vin], разобранные [parseVpic].
     *
     * Требует полный VIN.
     */
    suspend fun facts(vin: String): Map<String, String> {
        // Fails with IllegalArgumentException before any request is built, so a partial VIN never
        // reaches vPIC.
        require(isFullVin(vin))
        // The VIN becomes an encoded path segment after DecodeVinValues; format=json selects JSON
        // output.
        val url = endpoint.newBuilder()
            .addPathSegment(vin)
            .addQueryParameter("format", "json")
            .build()
        val request = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .build()
        val response = http.exchange(request)
        return parseVpic(response.successfulBody())
    }
}
