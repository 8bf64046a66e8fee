/*
 * Three possible outcomes an unlock operation can report.
 */
package ru.rennono.inucar.feature.europrotocol

enum class EuroUnlockResult { Unlocked, Unavailable, Cancelled }
