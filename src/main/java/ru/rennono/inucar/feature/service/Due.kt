package ru.rennono.inucar.feature.service

/** How due a recurring item is, from nothing to judge up to overdue. */
enum class Due { None, Ok, Soon, Today, Overdue }
