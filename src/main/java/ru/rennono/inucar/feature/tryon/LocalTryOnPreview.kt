/*
 * Wraps non-empty preview bytes with a positive creation time and optional 0..1 coverage.
 */
package ru.rennono.inucar.feature.tryon

class LocalTryOnPreview(val bytes: ByteArray, val createdAtMs: Long, val coverage: Double? = null) {
    init { require(bytes.isNotEmpty() && createdAtMs > 0L && (coverage == null || coverage in 0.0..1.0)) }
}
