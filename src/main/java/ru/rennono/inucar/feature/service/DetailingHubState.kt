package ru.rennono.inucar.feature.service

/** Единое состояние экрана детейлинга. */
internal enum class DetailingHubState { Empty, Records, Covering, Soon, Expired }
