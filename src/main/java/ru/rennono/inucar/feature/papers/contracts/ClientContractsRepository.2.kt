package ru.rennono.inucar.feature.papers.contracts

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.rennono.inucar.feature.papers.documents.iosTimestamp

/** Builds the JSON body for a signed work order; plate and vin are left out when absent. */
fun signedOrderPayload(contract: SignedWorkOrder, name: String): JsonObject = buildJsonObject {
    // The UUID is sent as its canonical hyphenated 36-character text.
    put("id", contract.requestId.toString())
    put("studioName", contract.studioName)
    put("number", contract.number)
    put("totalRubles", contract.totalRubles)
    put("carTitle", contract.carTitle)
    // A null plate or vin leaves the key out entirely instead of writing a JSON null.
    contract.plate?.let { put("plate", it) }
    contract.vin?.let { put("vin", it) }
    put("signedAt", contract.signedAt.iosTimestamp())
    put("signerName", contract.signerName)
    // The file name comes from the caller, not from the contract.
    put("pdfFileName", name)
    put("documentSha256", contract.documentSha256)
}
