package ru.rennono.inucar.data

/** Outbound adapter for the public, size-limited reference. */
class PublicReferenceTransport(
    private val api: InUCarApi = InUCarApi(),
) {
    /**
     * maxBytes defaults to 4 MiB: 4 * 1024 * 1024 = 4,194,304 bytes.
     */
    suspend fun fetch(
        name: String,
        etag: String? = null,
        maxBytes: Int = 4 * 1024 * 1024,
    ): PublicReferenceResponse = api.publicReference(name, etag, maxBytes)
}
