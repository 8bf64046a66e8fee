package ru.rennono.inucar.feature.studiowork

private val studioLegalForms = setOf(
    "ООО",
    "ОАО",
    "ЗАО",
    "ПАО",
    "АО",
    "ИП",
    "НКО",
)

/**
 * Letters must be Cyrillic; Latin lookalikes won't match. Last group: 2–3 digits.
 */
private val studioRussianPlate = Regex("^([АВЕКМНОРСТУХ])(\\p{Nd}{3})([АВЕКМНОРСТУХ]{2})(\\p{Nd}{2,3})$")

private val studioNameWord = Regex("[\\p{L}\\p{N}][\\p{L}\\p{N}\\p{M}]*")
