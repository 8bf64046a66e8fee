/*
 * Declares a class with no members, state or behavior of its own.
 */
package ru.rennono.inucar.data.sync

class SyncModelsExternalSyntheticBackportWithForwarding0
