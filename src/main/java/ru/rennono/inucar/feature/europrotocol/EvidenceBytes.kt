package ru.rennono.inucar.feature.europrotocol

import android.content.Context

/** Собирает байты приложения к извещению; отсутствие результата считается ошибкой. */
internal suspend fun buildEvidence(
    context: Context,
    notice: EuroNotice,
    store: EuroDraftStore
): ByteArray = checkNotNull(EuroprotocolPdf.evidence(context, notice, store))
