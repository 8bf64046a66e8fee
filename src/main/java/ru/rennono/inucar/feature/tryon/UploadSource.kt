/*
 * Returns the operation's upload source file, throwing MissingTryOnPhoto when the store has none.
 */
package ru.rennono.inucar.feature.tryon

import java.io.File

fun uploadSource(
    flow: TryOnFlow,
    initial: PendingTryOn
): File = flow.store.uploadSource(initial) ?: throw MissingTryOnPhoto()
