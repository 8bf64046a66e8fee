/*
 * Groups the cabin's named colors in one object so all drawing code shares a single palette; each
 * color is built once, on first access of the object, by passing its hex literal to materialColor.
 */
package ru.rennono.inucar.feature.tryon.interior

internal object CabinPaint {
    val FactoryRoof = materialColor(0x3B3733)
    val RoofShadow = materialColor(0x161719)
    val GlassTop = materialColor(0x2F4252)
    val GlassBottom = materialColor(0x9EA9AD)
    val Horizon = materialColor(0x4D5554)
    val DashLight = materialColor(0x45413C)
    val DashShadow = materialColor(0x151515)
    val Console = materialColor(0x28282A)
    val FactoryTrim = materialColor(0x656362)
    val Display = materialColor(0x3B575C)
    val FactoryDoor = materialColor(0x434044)
    val DoorEdge = materialColor(0x232326)
    val FactorySeat = materialColor(0x4C4849)
    val WheelRim = materialColor(0x191A1D)
    val ConfiguredWheelRim = materialColor(0x545458)
    val WheelHub = materialColor(0x404246)
}
