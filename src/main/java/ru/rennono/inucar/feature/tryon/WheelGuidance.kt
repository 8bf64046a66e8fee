/*
 * Fixed set of four wheel guidance states, with ordinals in declaration order.
 */
package ru.rennono.inucar.feature.tryon

enum class WheelGuidance {
    MissingClass,
    Common,
    Review,
    Unusual
}
