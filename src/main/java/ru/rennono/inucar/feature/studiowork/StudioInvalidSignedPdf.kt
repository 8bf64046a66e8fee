package ru.rennono.inucar.feature.studiowork

import java.io.IOException

/**
 * Файл не является корректным подписанным PDF.
 */
class StudioInvalidSignedPdf : IOException()
