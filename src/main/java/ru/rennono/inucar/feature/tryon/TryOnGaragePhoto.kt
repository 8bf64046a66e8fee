package ru.rennono.inucar.feature.tryon

/** Снимок, привязанный к машине из Гаража по [vehicleId]; байты отдаёт [read]. */
class TryOnGaragePhoto(
    val name: String,
    val vehicleId: String,
    val read: suspend () -> ByteArray,
)
