/*
 * Offers two layout choices, Inline and Card, as a plain enum.
 */
package ru.rennono.inucar.ui.design

enum class InUCarStateLayout {
    Inline,
    Card,
}
