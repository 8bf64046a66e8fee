package ru.rennono.inucar.ui.design

/**
 * Primary gets a gold gradient, Secondary a bordered surface, Text no fill.
 */
enum class InUCarButtonStyle { Primary, Secondary, Text }
