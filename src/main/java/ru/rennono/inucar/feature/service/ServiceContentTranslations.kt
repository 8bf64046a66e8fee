package ru.rennono.inucar.feature.service

import android.content.res.AssetManager
import ru.rennono.inucar.feature.account.AppLanguage

internal class ServiceContentTranslations(
    private val language: AppLanguage,
    private val assets: AssetManager,
) {

    // Loads the content for a language once and keeps it cached.
    operator fun invoke(): Map<String, String> =
        translationsByLanguage.computeIfAbsent(language) { loadServiceContent(assets, it) }

}
