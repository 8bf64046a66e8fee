/*
 * Waits for the pending pause write to complete, returning at once when pauseWrite is null.
 */
package ru.rennono.inucar.feature.tryon

suspend fun joinPauseWrite(flow: TryOnFlow) {
    flow.pauseWrite?.join()
}
