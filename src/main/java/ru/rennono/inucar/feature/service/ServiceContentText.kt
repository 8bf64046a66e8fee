package ru.rennono.inucar.feature.service

import ru.rennono.inucar.feature.account.AppLanguage

/**
 * Показывает каталожный текст на выбранном языке, а непереведённый текст
 * с кириллицей помечает подписью русского языка.
 */
class ServiceContentText internal constructor(
    private val language: AppLanguage,
    private val translations: Map<String, String>,
    private val russian: String,
) {
    /**
     * A missing translation falls back to the catalog text unchanged.
     */
    fun display(text: String): String =
        if (language == AppLanguage.Russian) text else translations[text] ?: text

    fun original(text: String): String {
        if (language == AppLanguage.Russian) return text
        // The range 0x0410..0x044F covers А through я, but Ё and ё lie outside it, so they are
        // checked separately.
        return if (text.any { it.code in 0x0410..0x044F || it == 'Ё' || it == 'ё' }) {
            "$text · $russian"
        } else {
            text
        }
    }
}
