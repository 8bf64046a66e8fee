/*
 * Pairs the render and check flags in one immutable value.
 */
package ru.rennono.inucar.ui.profile

internal data class LocalResultSettings(val render: Boolean, val check: Boolean)
