package ru.rennono.inucar.papers

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.delay
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.feature.handbook.HandbookData
import ru.rennono.inucar.feature.handbook.HandbookReferenceStore
import ru.rennono.inucar.feature.handbook.PaintFinish
import ru.rennono.inucar.feature.handbook.PaintVehicle
import ru.rennono.inucar.feature.handbook.VehiclePaintState
import ru.rennono.inucar.feature.handbook.manualPaintSave

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HandbookJobsTest {
    @get:Rule val folder = TemporaryFolder()
    private val context = ApplicationProvider.getApplicationContext<Application>()

    /** The driver guide and the article list read from the references in force, with the europrotocol chapter. */
    @Test
    fun guideAndArticlesLoad() {
        val store = HandbookReferenceStore.shared(context)
        val guide = HandbookData.guide(checkNotNull(store.current(HandbookReferenceStore.GUIDE)))
        assertTrue(guide.chapters.single { it.id == "evroprotokol" }.steps.isNotEmpty())
        assertTrue(guide.chapters.flatMap { it.contacts }.isNotEmpty())
        val articles = HandbookData.articles(checkNotNull(store.current(HandbookReferenceStore.ARTICLES)))
        assertTrue(articles.articles.all { it.url.startsWith("https://") })
    }

    /** A paint entered by hand is saved for the vehicle; an incomplete one stays unsaved. */
    @Test
    fun manualPaintIsSavedForTheVehicle() = runBlocking {
        val records = LocalRecords(folder.root, "owner")
        val vehicle = PaintVehicle("veh-1", "Toyota")
        val state = VehiclePaintState(records, vehicle)
        val watching = launch(Dispatchers.Default) { state.observe(folder.newFolder()) }
        withTimeout(10_000) { while (state.loading) delay(10) }
        var done = 0
        val finish = mutableStateOf(PaintFinish.metallic)
        manualPaintSave(state, vehicle, { done++ }, mutableStateOf("Toyota"), mutableStateOf("1g3"), mutableStateOf(" "), finish)
        assertEquals(0, done)
        manualPaintSave(state, vehicle, { done++ }, mutableStateOf("Toyota"), mutableStateOf("1g3"), mutableStateOf("Серый металлик"), finish)
        assertEquals(1, done)
        assertEquals("1G3", state.selection?.code)
        assertFalse(state.hasError)
        watching.cancelAndJoin()
        val reread = VehiclePaintState(records, vehicle)
        val again = launch(Dispatchers.Default) { reread.observe(folder.newFolder()) }
        withTimeout(10_000) { while (reread.loading) delay(10) }
        assertEquals("Серый металлик", reread.selection?.name)
        again.cancelAndJoin()
    }
}
