/*
 * Stores each owner's try-on results on disk under root/<owner>. It keeps a results.json card
 * list, pinned media under media/<job>, viewed media under viewed/<job>, the newest result image
 * under last, and removal markers under removed/<job>. All public methods except retained and
 * isRemoved hold one lock shared by every instance, and nested calls re-enter it. A removal marker
 * hides a job from every read and turns later writes for it into no-ops. Viewed media is trimmed
 * oldest-first to a per-owner byte budget after each new write.
 */
package ru.rennono.inucar.feature.tryon

import java.io.File
import kotlinx.serialization.builtins.ListSerializer

private const val ResultCacheMaxBytes = 24 * 1024 * 1024
private const val ViewedMediaBudget = 96L * 1024 * 1024

fun mergeTryOnResults(
    primary: List<TryOnGarageItem>,
    previous: List<TryOnGarageItem>,
): List<TryOnGarageItem> {
    // distinctBy keeps the first occurrence, so primary wins on a duplicate id: primary [a, b] and
    // previous [b', c] give [a, b, c].
    return (primary + previous).distinctBy(TryOnGarageItem::id)
}

class TryOnResultCache(private val root: File) {
    fun list(owner: String): List<TryOnGarageItem> = synchronized(lock) {
        runCatching {
            val file = File(ownerDirectory(owner), "results.json")
            // A missing file has length 0, so it fails this check like an oversized one;
            // runCatching turns that, a bad identifier or bad JSON into an empty list.
            require(file.length() in 1..1_048_576)
            // Keeps at most the first 200 decoded entries, strips their URLs, then drops removed
            // jobs.
            tryOnJson.decodeFromString(
                ListSerializer(TryOnGarageItem.serializer()),
                file.readText(),
            )
                .take(200)
                .map(::withoutUrls)
                .let { items -> visible(owner, items) }
        }.getOrDefault(emptyList())
    }

    fun saveList(owner: String, cards: List<TryOnGarageItem>) = synchronized(lock) {
        // Removed jobs are dropped before the 200 cap, so only visible cards count toward it, and
        // URLs are never written.
        val visible = visible(owner, cards)
            .take(200)
            .map(::withoutUrls)
        writeTryOnFile(File(ownerDirectory(owner), "results.json"), tryOnJson.encodeToString(ListSerializer(TryOnGarageItem.serializer()), visible).encodeToByteArray())
    }

    fun rememberList(owner: String, cards: List<TryOnGarageItem>) = synchronized(lock) {
        // Keeps an old card only if its job has pinned after media or any viewed file; the new
        // cards come first, so they replace old cards with the same id.
        val retained = list(owner).filter {
            isPinned(owner, it.renderJobId) ||
                viewedDirectory(owner, it.renderJobId).list()?.isNotEmpty() == true
        }
        saveList(owner, mergeTryOnResults(cards, retained))
    }

    fun visible(owner: String, cards: List<TryOnGarageItem>): List<TryOnGarageItem> = synchronized(lock) {
        cards.filterNot { isRemoved(owner, it.renderJobId) }
    }

    fun retained(owner: String, cards: List<TryOnGarageItem>): List<TryOnGarageItem> {
        return cards.filter { isPinned(owner, it.renderJobId) }
    }

    fun isPinned(owner: String, jobId: String): Boolean = synchronized(lock) {
        // The job counts as pinned only if the after file is 1 byte to 24 MiB.
        !isRemoved(owner, jobId) &&
            File(jobDirectory(owner, jobId), "after").length() in 1..ResultCacheMaxBytes.toLong()
    }

    fun hasSource(owner: String, jobId: String): Boolean = synchronized(lock) {
        // A before image under either the pinned or the viewed directory counts.
        !isRemoved(owner, jobId) && (
            File(jobDirectory(owner, jobId), "before").length() in 1..ResultCacheMaxBytes.toLong() ||
                File(viewedDirectory(owner, jobId), "before").length() in 1..ResultCacheMaxBytes.toLong()
        )
    }

    fun media(owner: String, jobId: String, kind: ResultMedia): ByteArray? = synchronized(lock) {
        if (isRemoved(owner, jobId)) return null
        val pinned = jobDirectory(owner, jobId)
        val viewed = viewedDirectory(owner, jobId)
        val name = kind.fileName
        // Lookup tries the pinned file, then the viewed one; a Thumbnail with neither falls back
        // to the full after image, pinned first.
        readMedia(File(pinned, name))
            ?: readMedia(File(viewed, name))
            ?: if (kind == ResultMedia.Thumbnail) {
                readMedia(File(pinned, "after")) ?: readMedia(File(viewed, "after"))
            } else {
                null
            }
    }

    fun rememberViewed(owner: String, jobId: String, kind: ResultMedia, bytes: ByteArray): Unit = synchronized(lock) {
        require(bytes.size in 1..ResultCacheMaxBytes)
        if (isRemoved(owner, jobId)) return
        val target = File(viewedDirectory(owner, jobId), kind.fileName)
        // An existing viewed file is left as is, so the first bytes stored win, and trimming runs
        // only after a real write.
        if (!target.isFile) {
            writeTryOnFile(target, bytes)
            trimViewedMedia(owner, target)
        }
    }

    fun latestAfter(owner: String, jobId: String): ByteArray? = synchronized(lock) {
        if (isRemoved(owner, jobId)) return null
        val directory = File(ownerDirectory(owner), "last")
        val latest = runCatching { File(directory, "job-id").readText() }.getOrNull()
        // Returns an image only while the job-id file names this job.
        if (latest != jobId) return null
        readMedia(File(directory, "$jobId.image"))
    }

    fun rememberLatest(owner: String, jobId: String, after: ByteArray): Unit = synchronized(lock) {
        require(after.size in 1..ResultCacheMaxBytes)
        if (isRemoved(owner, jobId)) return
        val directory = File(ownerDirectory(owner), "last")
        val latestFile = File(directory, "job-id")
        val previous = runCatching { latestFile.readText() }.getOrNull()
        // The image is written before the pointer, and the old image is deleted only when the
        // previous id differs and matches the identifier pattern.
        writeTryOnFile(File(directory, "$jobId.image"), after)
        writeTryOnFile(latestFile, jobId.encodeToByteArray())
        if (previous != null && previous != jobId && tryOnIdentifier.matches(previous)) {
            File(directory, "$previous.image").delete()
        }
    }

    fun pin(owner: String, jobId: String, after: ByteArray, before: ByteArray?): Unit = synchronized(lock) {
        require(after.size in 1..ResultCacheMaxBytes)
        before?.let { require(it.size in 1..ResultCacheMaxBytes) }
        if (isRemoved(owner, jobId)) return
        val directory = jobDirectory(owner, jobId)
        // A null before keeps any before file already stored.
        before?.let { writeTryOnFile(File(directory, "before"), it) }
        writeTryOnFile(File(directory, "after"), after)
    }

    /**
     * Reads the marker without taking the lock.
     */
    fun isRemoved(owner: String, jobId: String): Boolean {
        return removedMarker(owner, jobId).isFile
    }

    fun remove(owner: String, jobId: String) = synchronized(lock) {
        // The marker is written first, so the job stays hidden even if a deletion below fails; the
        // check then throws after the list has been rewritten.
        writeTryOnFile(removedMarker(owner, jobId), byteArrayOf(1))
        val latest = File(ownerDirectory(owner), "last")
        val latestId = File(latest, "job-id")
        val latestMatches = runCatching { latestId.readText() }.getOrNull() == jobId
        // deleteRecursively returns true when the path does not exist, so absent files count as
        // removed.
        val removedDirectory = jobDirectory(owner, jobId).deleteRecursively()
        val removedViewed = viewedDirectory(owner, jobId).deleteRecursively()
        val removedLatest = File(latest, "$jobId.image").deleteRecursively()
        // The pointer is deleted only when it names this job.
        val removedLatestId = !latestMatches || latestId.deleteRecursively()
        // list already filters on the new marker, so saving it drops the job's card.
        saveList(owner, list(owner))
        check(removedDirectory && removedViewed && removedLatest && removedLatestId)
    }

    private fun trimViewedMedia(owner: String, newest: File) {
        // Only files directly inside each job directory are scanned.
        val directories = File(ownerDirectory(owner), "viewed").listFiles().orEmpty()
        val candidates = directories
            .flatMap { directory -> directory.listFiles()?.toList().orEmpty() }
            .filter { file -> file.isFile && file != newest }
        // The newest file counts toward the total but is never a candidate, so it survives even if
        // it alone is over budget. Example: at 100 MiB, deleting a 5 MiB oldest file leaves 95
        // MiB, and the loop stops.
        var total = candidates.sumOf(File::length) + newest.length()
        candidates
            .sortedBy(File::lastModified)
            .forEach { file ->
                if (total <= ViewedMediaBudget) return@forEach
                val bytes = file.length()
                // A failed delete leaves the total unchanged, so the next-oldest file is tried.
                if (file.delete()) total -= bytes
            }
        directories
            .filter { directory -> directory.list()?.isEmpty() == true }
            .forEach(File::delete)
    }

    private fun readMedia(file: File): ByteArray? = runCatching {
        // A missing or oversized file, or a read error, gives null.
        if (file.length() in 1..ResultCacheMaxBytes.toLong()) file.readBytes() else null
    }.getOrNull()

    private fun jobDirectory(owner: String, jobId: String): File {
        return jobFile(owner, "media", jobId)
    }

    private fun viewedDirectory(owner: String, jobId: String): File {
        return jobFile(owner, "viewed", jobId)
    }

    private fun removedMarker(owner: String, jobId: String): File {
        return jobFile(owner, "removed", jobId)
    }

    private fun jobFile(owner: String, directory: String, jobId: String): File {
        // A jobId or owner that does not match tryOnIdentifier throws IllegalArgumentException,
        // which list swallows and the other methods pass on.
        require(tryOnIdentifier.matches(jobId))
        return File(ownerDirectory(owner), "$directory/$jobId")
    }

    private fun ownerDirectory(owner: String): File {
        require(tryOnIdentifier.matches(owner))
        return File(root, owner)
    }

    private val ResultMedia.fileName: String get() = when (this) {
        ResultMedia.Before -> "before"
        ResultMedia.After -> "after"
        ResultMedia.Thumbnail -> "thumbnail"
    }

    private fun withoutUrls(item: TryOnGarageItem): TryOnGarageItem {
        return item.copy(downloadUrl = null, sourceDownloadUrl = null, thumbnailUrl = null)
    }

    private companion object {
        /**
         * Because the lock is in the companion, instances with different roots still block each
         * other.
         */
        val lock = Any()
    }
}
