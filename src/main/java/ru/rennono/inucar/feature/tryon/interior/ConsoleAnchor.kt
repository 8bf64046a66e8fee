package ru.rennono.inucar.feature.tryon.interior

private enum class ConsoleAnchor { Navigation, Wheel }
