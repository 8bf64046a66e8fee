/*
 * Suspends the caller until flow.pollWakeup's receive returns, discarding the received value.
 */
package ru.rennono.inucar.feature.tryon

suspend fun awaitPollWakeup(flow: TryOnFlow) {
    flow.pollWakeup.receive()
}
