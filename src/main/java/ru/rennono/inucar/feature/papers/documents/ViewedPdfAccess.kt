package ru.rennono.inucar.feature.papers.documents

/**
 * Access to a viewed PDF: allowed until [close] while [isCurrent] holds. A [snapshot] additionally
 * expires on the next [onPause].
 */
class ViewedPdfAccess(
    private val isCurrent: () -> Boolean,
) {
    private var closed = false
    private var revision = 0L

    fun isAllowed(): Boolean = !closed && isCurrent()

    fun snapshot(): () -> Boolean {
        val snapshotRevision = revision
        // Becomes false for good once any onPause runs after this snapshot, and also whenever
        // isAllowed fails.
        return { snapshotRevision == revision && isAllowed() }
    }

    fun onPause() {
        revision += 1
    }

    fun close() {
        closed = true
    }
}
