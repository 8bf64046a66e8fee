/*
 * A serializable record of a company's requisites, with a shared blank instance in its companion
 * object.
 */
package ru.rennono.inucar.feature.studiowork

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** Реквизиты компании Studio Work (правовая форма, юр/банк поля, режим НДС, логотип). */
@Serializable
data class StudioCompany(
    val legalForm: StudioLegalForm,
    val name: String,
    val ownerName: String,
    val inn: String,
    val ogrn: String,
    val address: String,
    val phone: String,
    val bankName: String,
    val bik: String,
    val correspondentAccount: String,
    val settlementAccount: String,
    val signer: String,
    val vat: StudioVat,
    val terms: String,
    /** Имя файла логотипа. */
    val logoFileName: String? = null,
) {
    companion object {
        /**
         * Arguments are positional, so reordering constructor parameters silently shifts these
         * blanks. The instance uses legal form ip, empty strings for every text field and a VAT
         * wrapping an empty JsonObject, and leaves logoFileName at its null default.
         */
        val empty = StudioCompany(
            StudioLegalForm.ip,
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            StudioVat(JsonObject(emptyMap())),
            "",
        )
    }
}
