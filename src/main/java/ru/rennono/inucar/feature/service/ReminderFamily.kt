package ru.rennono.inucar.feature.service

/** Кого напоминать: регламент ТО или детейлинг. */
enum class ReminderFamily { Service, Detailing }
