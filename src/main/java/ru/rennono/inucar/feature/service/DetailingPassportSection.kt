package ru.rennono.inucar.feature.service

/** Секции детейлинг-паспорта машины. */
enum class DetailingPassportSection { Loading, Error, Summary, Care, Lifetime, Empty, Journal }
