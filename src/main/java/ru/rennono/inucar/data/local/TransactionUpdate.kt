/*
 * Holds a change function and a previous records file, and applies the change only when invoked.
 */
package ru.rennono.inucar.data.local

private class TransactionUpdate(
    private val change: (RecordsFile) -> RecordsFile,
    private val previous: RecordsFile,
) {
    suspend operator fun invoke(): RecordsFile = change(previous)
}
