package ru.rennono.inucar.feature.service

/** Сводка хаба: сколько работ отмечено и сколько просрочено. */
data class RepairHubSummary(val marked: Int, val overdue: Int)
