/*
 * Lists the four outcomes reported for delivering one account blob.
 */
package ru.rennono.inucar.data.sync

enum class AccountBlobDelivery {
    Uploaded,
    Missing,
    Unavailable,
    Retry
}
