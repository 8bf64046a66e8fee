package ru.rennono.inucar.feature.studiowork.settings

import androidx.annotation.StringRes

/**
 * Проблема профиля: текст ошибки, необязательное поле и лимит.
 */
data class ProfileIssue(
    @StringRes val message: Int,
    @StringRes val field: Int? = null,
    val limit: Int? = null,
)
