package ru.rennono.inucar.data.local

import kotlinx.serialization.Serializable

/**
 * Полный файл локального состояния.
 */
@Serializable
data class RecordsFile(
    val cursors: Map<String, String> = emptyMap(),
    val entries: Map<String, LocalEntry> = emptyMap(),
    val studio: StudioPreference = StudioPreference(),
    val policyReminder: PolicyReminderSource? = null
)
