package ru.rennono.inucar.feature.service

/** Validity status of an item: no date, no lifetime, active, soon, today or expired. */
enum class Coverage { NoDate, NoLifetime, Active, Soon, Today, Expired }
