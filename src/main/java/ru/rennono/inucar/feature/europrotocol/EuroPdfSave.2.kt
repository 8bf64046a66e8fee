package ru.rennono.inucar.feature.europrotocol

import java.io.File

// Параметры сохранения готового PDF: каталог, признак занятости,
// проверка возможности экспорта и запуск экспорта байтов под заданным именем.
internal class EuroPdfSave(
    val directory: File,
    val busy: Boolean,
    val canExport: (ByteArray) -> Boolean,
    val launch: (ByteArray, String) -> Unit
)
