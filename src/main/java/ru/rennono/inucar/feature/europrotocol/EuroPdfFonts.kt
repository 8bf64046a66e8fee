/*
 * Builds three shared typefaces from system font files once, when the object is first accessed.
 */
package ru.rennono.inucar.feature.europrotocol

import android.graphics.Typeface

/**
 * Шрифты PDF берутся из /system/fonts; при отсутствии файла используется
 * указанное запасное семейство.
 */
internal object EuroPdfFonts {
    /**
     * The weight also picks the fallback family's style: 700 for bold, 400 otherwise.
     */
    private fun load(file: String, fallback: String, weight: Int): Typeface =
        Typeface.Builder("/system/fonts/$file")
            .setFallback(fallback)
            .setWeight(weight)
            .build()

    val regular: Typeface = load("SourceSansPro-Regular.ttf", "sans-serif", 400)
    val bold: Typeface = load("SourceSansPro-Bold.ttf", "sans-serif", 700)
    val cells: Typeface = load("DroidSansMono.ttf", "monospace", 400)
}
