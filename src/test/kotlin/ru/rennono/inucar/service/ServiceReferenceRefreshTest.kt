package ru.rennono.inucar.service

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import ru.rennono.inucar.feature.service.ServiceReferenceStore
import ru.rennono.inucar.stubs.StandIn

/** The service reference refreshes from reference.example and keeps the answer with its ETag. */
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class ServiceReferenceRefreshTest {
    @Before fun start() { StandIn.start() }
    @After fun stop() { StandIn.stop() }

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
