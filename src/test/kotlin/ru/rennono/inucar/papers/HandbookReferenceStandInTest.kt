package ru.rennono.inucar.papers

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.rennono.inucar.feature.handbook.HandbookReferenceStore
import ru.rennono.inucar.feature.handbook.VinDecoder
import ru.rennono.inucar.start.AppStart

/** The handbook references refresh from handbook.example: a newer edition replaces the bundle, the rest stay. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HandbookReferenceStandInTest {
    /** A new process: the shared store (its folder, editions and client) is made again for this test's app. */
    @Before fun freshStore() {
        AppStart.bringUp()
        HandbookReferenceStore::class.java.getDeclaredField("shared").apply { isAccessible = true }.set(null, null)
    }

    @Test
    fun newerEditionReplacesTheBundleAndVinDecodingStillWorks() = runBlocking<Unit> {
        val context = ApplicationProvider.getApplicationContext<Application>()
        val store = HandbookReferenceStore.shared(context)
        val bundledPaint = store.current("paint-codes-v2-asia")
        assertTrue(!store.current(HandbookReferenceStore.WMI)!!.contains("202612150000"))
        store.refresh()
        assertTrue(store.current(HandbookReferenceStore.WMI)!!.contains("202612150000"))
        assertTrue(store.current(HandbookReferenceStore.GUIDE)!!.contains("202612150000"))
        // The server has no newer paint catalogue: the bundled one stays in force.
        assertEquals(bundledPaint, store.current("paint-codes-v2-asia"))
        assertTrue(VinDecoder.decode(context, "1HGCM82633A004352").isRecognized)
    }
}
