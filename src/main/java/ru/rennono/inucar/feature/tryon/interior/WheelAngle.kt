package ru.rennono.inucar.feature.tryon.interior

// Углы, под которыми показывается руль.
enum class WheelAngle(val degrees: Float) {
    /**
     * Side is 61 degrees, not a quarter turn of 90.
     */
    Front(0f),      // лицом
    Side(61f),      // сбоку
    Back(180f)      // спиной
}
