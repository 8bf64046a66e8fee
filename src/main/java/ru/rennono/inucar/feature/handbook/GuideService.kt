package ru.rennono.inucar.feature.handbook

/**
 * Внешний сервис в справочнике: название, пояснение и адрес ссылки.
 */
private data class GuideService(
    /** Строковый ресурс с названием сервиса. */
    val title: Int,

    /** Строковый ресурс с пояснением к сервису. */
    val detail: Int,

    val url: String,
)
