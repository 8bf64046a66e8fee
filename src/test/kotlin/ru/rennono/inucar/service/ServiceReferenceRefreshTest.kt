package ru.rennono.inucar.service

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlinx.coroutines.sync.Mutex
import okhttp3.OkHttpClient
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import ru.rennono.inucar.feature.service.ServiceReferenceStore
import ru.rennono.inucar.start.AppStart

/** The service reference refreshes from reference.example and keeps the answer with its ETag. */
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class ServiceReferenceRefreshTest {
    private fun field(name: String) = ServiceReferenceStore::class.java.getDeclaredField(name).apply { isAccessible = true }

    /**
     * A new process: the store keeps its tables (with the ETag an earlier test's refresh got) and its
     * pooled connections in static fields, and a refresh of an earlier test may still hold its lock.
     */
    @Before fun freshStore() {
        AppStart.bringUp()
        val refreshing = field("refreshing").get(ServiceReferenceStore) as Mutex
        val deadline = System.currentTimeMillis() + 30_000
        while (refreshing.isLocked && System.currentTimeMillis() < deadline) Thread.sleep(50)
        field("current").set(ServiceReferenceStore, null)
        field("lastAttempt").set(ServiceReferenceStore, null)
        (field("client").get(ServiceReferenceStore) as OkHttpClient).connectionPool.evictAll()
    }

    @Test
    fun refreshCachesBothTables() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        ServiceReferenceStore.start(app, forceRefresh = true)
        val cache = File(app.filesDir, "service-reference-v1")
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline && cache.list().orEmpty().size < 2) Thread.sleep(100)
        assertTrue(File(cache, "reglamenty.cache").isFile && File(cache, "rashodniki.cache").isFile)
    }
}
