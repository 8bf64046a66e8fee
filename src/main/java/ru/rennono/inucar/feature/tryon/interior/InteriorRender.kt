/*
 * Produces an interior result from the first source that applies, in this order: the fixture, a
 * resubmit key, the saved receipt, and finally a fresh service render of the current JPEG.
 */
package ru.rennono.inucar.feature.tryon.interior

private class InteriorRender(
    private val fixture: InteriorFixture?,
    private val current: InteriorPhoto,
    private val selection: InteriorLook,
    private val resubmitKey: String?,
    private val service: InteriorTryOnService?,
    private val saved: InteriorReceipt?,
    private val forStudio: Boolean,
) {
    suspend operator fun invoke(): InteriorResult {
        val f = fixture
        if (f != null) return f.render(current, selection)
        // Both resume paths need a service and throw InteriorSubmissionMissing when resume returns
        // null.
        resubmitKey?.let { return checkNotNull(service).resume(it, true) ?: throw InteriorSubmissionMissing(it) }
        saved?.let { return checkNotNull(service).resume(it.key) ?: throw InteriorSubmissionMissing(it.key) }
        return checkNotNull(service).render(current.jpeg, selection, forStudio)
    }
}
