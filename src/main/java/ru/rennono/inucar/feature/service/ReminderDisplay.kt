package ru.rennono.inucar.feature.service

/** Как показать одну напоминалку. */
enum class ReminderDisplay {
    /**
     * Each reminder is shown in exactly one of these states, which carry no data.
     */
    Off, Blocked, Scheduled, Waiting, Placing, NoDates
}
