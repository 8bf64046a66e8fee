package ru.rennono.inucar.feature.tryon

import java.io.IOException

/**
 * Исходного фото примерки нет.
 */
internal class MissingTryOnPhoto : IOException()
