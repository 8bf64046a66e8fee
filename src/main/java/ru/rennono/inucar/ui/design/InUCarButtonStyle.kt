package ru.rennono.inucar.ui.design

/**
 * Primary gets a gold gradient, Secondary a bordered surface, Text no fill, Danger a bordered
 * surface with danger-coloured text.
 */
enum class InUCarButtonStyle { Primary, Secondary, Text, Danger }
