/*
 * Declares suspending remote calls for interior jobs: look up an account string, submit JPEG bytes
 * under a key, read a job by id or key, and download its rendered bytes.
 */
package ru.rennono.inucar.feature.tryon.interior

import java.io.IOException
import ru.rennono.inucar.feature.tryon.TryOnHttpError
import ru.rennono.inucar.feature.tryon.TryOnSignInRequired

/**
 * Remote calls for interior jobs: account lookup, submission, status and the rendered image.
 */
interface InteriorGateway {
    suspend fun account(): String
    @Throws(TryOnHttpError::class, TryOnSignInRequired::class)
    suspend fun submit(
        owner: String, key: String, jpeg: ByteArray, selection: String, studioStamp: Boolean,
    ): InteriorJob
    @Throws(TryOnHttpError::class, TryOnSignInRequired::class)
    suspend fun job(owner: String, id: String): InteriorJob
    @Throws(TryOnHttpError::class, TryOnSignInRequired::class)
    suspend fun byKey(owner: String, key: String): InteriorJob
    /**
     * Only IOException is declared for the image download.
     */
    @Throws(IOException::class)
    suspend fun after(owner: String, job: InteriorJob): ByteArray
}
