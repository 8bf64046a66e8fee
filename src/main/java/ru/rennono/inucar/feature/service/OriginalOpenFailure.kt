package ru.rennono.inucar.feature.service

/** Почему оригинал не открылся. */
internal enum class OriginalOpenFailure {
    /** Нет приложения, способного показать файл. */
    NoViewer,

    /** Файл недоступен или открыть его не удалось. */
    Unavailable,
}
