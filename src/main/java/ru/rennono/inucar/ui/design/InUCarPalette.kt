package ru.rennono.inucar.ui.design

import androidx.compose.ui.graphics.Color

internal object InUCarPalette {
    val stage = Color(0xFF090807)
    val canvas = Color(0xFF0C0B0A)
    val elevated = Color(0xFF171512)
    val raised = Color(0xFF1F1C17)
    val pressed = Color(0xFF28241E)

    val gold = Color(0xFFE4BB69)
    val goldLight = Color(0xFFEFD08B)
    val goldShade = Color(0xFFD2A755)
    val goldDeep = Color(0xFFB08A3E)
    val goldPressedLight = Color(0xFFCFA95F)
    val champagne = Color(0xFFE8D8B0)
    val bronze = Color(0xFFC08A4B)
    val steel = Color(0xFF9FB4C8)
    val neutralGraphite = Color(0xFFB0B4BC)
    val onAccent = Color(0xFF14100A)

    val primaryText = Color(0xFFF4F3EF)
    val secondaryText = Color(0xFF9B9FA7)
    val tertiaryText = Color(0xFF8F959E)
    /**
     * Derived by alpha from primaryText, so it follows any change to that color.
     */
    val disabledText = primaryText.copy(alpha = 0.45F)

    val success = Color(0xFF54D7A7)
    val warning = Color(0xFFE59A5A)
    val danger = Color(0xFFF08C8C)
    /**
     * Stronger than danger: an emergency result that needs help at once.
     */
    val emergency = Color(0xFFFF5F57)
    /**
     * A result that is not decided yet, between the text greys and the graphite tone.
     */
    val primaryIdle = Color(0xFF7C8089)
    /**
     * A small lit indicator, warmer and brighter than gold.
     */
    val warmAccent = Color(0xFFF5A94A)

    /**
     * Borders are translucent white, so they lighten whatever surface lies beneath them.
     */
    val border = Color.White.copy(alpha = 0.12F)
    val highContrastBorder = Color.White.copy(alpha = 0.38F)
    val separator = gold.copy(alpha = 0.14F)
    val scrim = Color.Black.copy(alpha = 0.60F)

    /**
     * Increased contrast raises border opacity from 0.12 to 0.38.
     */
    fun controlBorder(increasedContrast: Boolean): Color = if (increasedContrast) {
        highContrastBorder
    } else {
        border
    }

    /**
     * Entry borders stay gold in both modes; only their opacity changes, from 0.30 to 0.60.
     */
    fun entryBorder(increasedContrast: Boolean): Color =
        gold.copy(alpha = if (increasedContrast) 0.60F else 0.30F)
}
