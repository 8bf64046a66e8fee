package ru.rennono.inucar.feature.europrotocol

internal enum class EuroSketchTool {
    A,
    B,
    EndA,
    EndB,
    Impact,
    Road,
}
