package ru.rennono.inucar.feature.account

/** A point of a signature stroke, in pad-relative coordinates from 0 to 1. */
data class SignaturePoint(val x: Float, val y: Float)
