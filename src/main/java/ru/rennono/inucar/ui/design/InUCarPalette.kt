package ru.rennono.inucar.ui.design

import androidx.compose.ui.graphics.Color

internal object InUCarPalette {
    val Stage = Color(0xFF090807)
    val Canvas = Color(0xFF0C0B0A)
    val Elevated = Color(0xFF171512)
    val Raised = Color(0xFF1F1C17)
    val Pressed = Color(0xFF28241E)

    val Gold = Color(0xFFE4BB69)
    val GoldLight = Color(0xFFEFD08B)
    val GoldShade = Color(0xFFD2A755)
    val GoldDeep = Color(0xFFB08A3E)
    val GoldPressedLight = Color(0xFFCFA95F)
    val Champagne = Color(0xFFE8D8B0)
    val Bronze = Color(0xFFC08A4B)
    val Steel = Color(0xFF9FB4C8)
    val NeutralGraphite = Color(0xFFB0B4BC)
    val OnAccent = Color(0xFF14100A)

    val PrimaryText = Color(0xFFF4F3EF)
    val SecondaryText = Color(0xFF9B9FA7)
    val TertiaryText = Color(0xFF8F959E)
    /**
     * Derived by alpha from PrimaryText, so it follows any change to that color.
     */
    val DisabledText = PrimaryText.copy(alpha = 0.45F)

    val Success = Color(0xFF54D7A7)
    val Warning = Color(0xFFE59A5A)
    val Danger = Color(0xFFF08C8C)

    /**
     * Borders are translucent white, so they lighten whatever surface lies beneath them.
     */
    val Border = Color.White.copy(alpha = 0.12F)
    val HighContrastBorder = Color.White.copy(alpha = 0.38F)
    val Separator = Gold.copy(alpha = 0.14F)
    val Scrim = Color.Black.copy(alpha = 0.60F)

    /**
     * Increased contrast raises border opacity from 0.12 to 0.38.
     */
    fun controlBorder(increasedContrast: Boolean): Color = if (increasedContrast) {
        HighContrastBorder
    } else {
        Border
    }

    /**
     * Entry borders stay gold in both modes; only their opacity changes, from 0.30 to 0.60.
     */
    fun entryBorder(increasedContrast: Boolean): Color =
        Gold.copy(alpha = if (increasedContrast) 0.60F else 0.30F)
}
