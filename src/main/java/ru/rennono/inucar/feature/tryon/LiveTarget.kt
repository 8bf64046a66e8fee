/*
 * Whether the live target is unselected, ambiguous, lost or confirmed.
 */
package ru.rennono.inucar.feature.tryon

enum class LiveTarget { Unselected, Ambiguous, Lost, Confirmed }
