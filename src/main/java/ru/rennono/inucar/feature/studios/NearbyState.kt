/*
 * Six NearbyState values, whose ordinals run from Off at 0 to Unavailable at 5.
 */
package ru.rennono.inucar.feature.studios

enum class NearbyState { Off, Permission, Locating, On, Denied, Unavailable }
