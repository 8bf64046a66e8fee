package ru.rennono.inucar.feature.studiowork

/** Сортировка сотрудников по имени без учёта регистра. */
internal val studioStaffByName = compareBy<StudioStaff> { it.name.lowercase() }
