package ru.rennono.inucar.data.sync

internal enum class AccountBlobDelivery {
    Uploaded,
    Missing,
    Unavailable,
    Retry
}
