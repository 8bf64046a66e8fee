/*
 * Lists exactly two failure kinds, Mask and Material.
 */
package ru.rennono.inucar.feature.tryon

enum class InteriorFailure { Mask, Material }
