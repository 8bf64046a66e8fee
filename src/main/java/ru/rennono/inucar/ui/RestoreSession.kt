/*
 * Always throws IllegalStateException; its Nothing type lets callers use it as any expression.
 */
package ru.rennono.inucar.ui

private suspend fun inMemoryPersistenceUnsupported(): Nothing {
    error("The acceptance session uses in-memory persistence")
}
