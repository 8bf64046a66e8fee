/*
 * The possible states that a europrotocol check can report.
 */
package ru.rennono.inucar.feature.europrotocol

enum class EuroCheckResult { Pending, Emergency, Police, NeedsPhotos, Ready }
