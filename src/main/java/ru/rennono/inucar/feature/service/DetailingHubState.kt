package ru.rennono.inucar.feature.service

/** Единое состояние экрана детейлинга. */
enum class DetailingHubState { Empty, Records, Covering, Soon, Expired }
