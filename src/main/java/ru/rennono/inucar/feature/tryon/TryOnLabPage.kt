/*
 * Enumerates the six pages of the try-on lab, starting with Menu.
 */
package ru.rennono.inucar.feature.tryon

internal enum class TryOnLabPage { Menu, Photo, Live, Sketch, Projects, Journal }
