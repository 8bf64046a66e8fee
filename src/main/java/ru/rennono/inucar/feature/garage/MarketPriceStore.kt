/*
 * Caches priced market snapshots per segment in private preferences and refreshes them through a
 * remote job. refresh keeps one job key per segment, sends it as Idempotency-Key, creates the job
 * by POST only when polling answers 404, then polls until the job is ready, failed or timed out.
 * One companion lock, shared by all instances, guards the cached key and snapshot.
 */
package ru.rennono.inucar.feature.garage

import android.content.Context
import android.content.SharedPreferences
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.delay
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import ru.rennono.inucar.data.apiJson

internal class MarketPriceStore(context: Context) {
    private val cache = context.getSharedPreferences("garage-market-price", Context.MODE_PRIVATE)
    fun snapshot(subject: MarketSubject): MarketSnapshot? = readSnapshot(subject.segment)

    /**
     * A stored value that fails to decode reads as no snapshot instead of throwing.
     */
    private fun readSnapshot(segment: String): MarketSnapshot? = cache.getString("price.$segment", null)?.runCatching {
        apiJson.decodeFromString(MarketSnapshot.serializer(), this)
    }?.getOrNull()

    suspend fun refresh(subject: MarketSubject): MarketSnapshot {
        val segment = subject.segment
        // Under the lock, concurrent refreshes of a segment share one key; commit stores it before
        // any request, and check throws otherwise.
        val key = synchronized(lock) {
            cache.getString("job.$segment", null) ?: UUID.randomUUID().toString().also {
                check(cache.edit().putString("job.$segment", it).commit())
            }
        }
        val poll = Request.Builder().url(ENDPOINT).header("Idempotency-Key", key).build()
        var response = http.exchange(poll)
        // 404 means the server knows no job for this key, so the job is created with the same key.
        if (response.code == 404) {
            val request = poll.newBuilder().post(subject.body().toString().toRequestBody("application/json".toMediaType())).build()
            response = http.exchange(request)
        }
        // Poll the job until it is ready or failed, waiting between attempts.
        repeat(91) {
            val job = decodeMarketJob(response.successfulBody(), key)
            if (job.status == "ready") {
                val snapshot = job.result?.takeIf { it.isListingAnswer }?.let { MarketSnapshot(it, System.currentTimeMillis()) }
                return synchronized(lock) {
                    val stable = readSnapshot(segment).pricedSnapshot()
                    // A changed key means another call settled this job, so its stored priced
                    // snapshot wins.
                    val current = cache.getString("job.$segment", null) == key
                    val ready = if (current) {
                        // Only a result with a numeric price replaces the cache; the trailing
                        // apply() writes asynchronously.
                        cache.edit().remove("job.$segment").apply {
                            if (snapshot?.report?.numericPrice != null) {
                                putString("price.$segment", apiJson.encodeToString(MarketSnapshot.serializer(), snapshot))
                            }
                        }.apply()
                        snapshot
                    } else if (stable != null) return@synchronized stable else snapshot
                    if (ready == null) throw IOException("Market source unavailable")
                    stable.afterRefresh(ready) ?: ready
                }
            }
            if (job.status == "failed") {
                synchronized(lock) {
                    // The key is removed only if still ours, so a newer job is not forgotten.
                    if (cache.getString("job.$segment", null) == key) {
                        cache.edit().remove("job.$segment").apply()
                    }
                }
                throw IOException("Market job failed")
            }
            // The last of 91 attempts skips the wait, giving at most 90 delays of 2 s, about three
            // minutes.
            if (it < 90) {
                delay(2_000)
                response = http.exchange(poll)
            }
        }
        throw IOException("Market job timed out")
    }

    private companion object {
        const val ENDPOINT = "https://garage-api.example/api/ios/v1/market-price/jobs"
        val http = GarageHttp(15)
        val lock = Any()
    }
}
