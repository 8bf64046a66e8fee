/*
 * Fixed set of six constants, with ordinals following declaration order.
 */
package ru.rennono.inucar.feature.europrotocol

enum class EuroSketchTool {
    A,
    B,
    EndA,
    EndB,
    Impact,
    Road,
}
