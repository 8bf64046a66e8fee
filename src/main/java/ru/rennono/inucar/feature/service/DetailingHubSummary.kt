package ru.rennono.inucar.feature.service

/** Состояние раздела детейлинга и количество записей в нём. */
data class DetailingHubSummary(val state: DetailingHubState, val count: Int)
