package ru.rennono.inucar.feature.europrotocol

/**
 * Всё, что схема бланка берёт из оболочки.
 */
data class EuroSchemeAccess(
    /** Ключ принадлежности схемы. */
    val ownerGeneration: String,
    /** Построение схемы по фотографиям; null — построения нет. */
    val generate: (suspend (List<ByteArray>, String) -> EuroSketch)?,
    /** Ждёт ли ещё заказчик ответа об этом слоте. */
    val isCurrent: () -> Boolean,
    /** Открыть вход. */
    val openSignIn: () -> Unit,
    /** Камера и выбор фотографий. */
    val photos: EuroSchemePhotoPicker,
    /** Переопределение доступности сети; null — без переопределения. */
    val onlineOverride: Boolean? = null,
)
