package ru.rennono.inucar.feature.account

/**
 * Names the steps shown while account deletion is pending.
 */
enum class DeletionPendingScreen { Preparing, AwaitingTelegram, Submitting }
