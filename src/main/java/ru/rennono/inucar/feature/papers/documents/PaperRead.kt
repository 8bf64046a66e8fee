/*
 * Pairs attachment bytes with a loading flag; the hash uses array contents, not identity.
 */
package ru.rennono.inucar.feature.papers.documents

data class PaperRead(
    val bytes: ByteArray?,
    val loading: Boolean,
) {
    override fun hashCode(): Int {
        val byteHash = bytes?.contentHashCode() ?: 0
        return (31 * byteHash) + loading.hashCode()
    }
}
