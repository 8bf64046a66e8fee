/*
 * Exercises the try-on API and local stores against a running server under Robolectric. One test
 * takes a render from submit through polling, media, share link, garage listing and deletion.
 * Others refresh the film catalog against a cached revision and recognise a vehicle from a
 * redacted photo. The background reconcile runs with a counting completion callback, after which
 * the account purge is checked to remove notices and files. The last two check that resolving a
 * paused operation schedules it unpaused, and that a project goes through save, resume and delete.
 */
package ru.rennono.inucar.tryon

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.feature.tryon.JobStatus
import ru.rennono.inucar.feature.tryon.PendingTryOn
import ru.rennono.inucar.feature.tryon.ReconcileResult
import ru.rennono.inucar.feature.tryon.ResultMedia
import ru.rennono.inucar.feature.tryon.TryOnApi
import ru.rennono.inucar.feature.tryon.TryOnBackgroundReconcile
import ru.rennono.inucar.feature.tryon.TryOnCatalogRefresh
import ru.rennono.inucar.feature.tryon.TryOnCompletion
import ru.rennono.inucar.feature.tryon.TryOnCompletionKind
import ru.rennono.inucar.feature.tryon.TryOnFlow
import ru.rennono.inucar.feature.tryon.TryOnHttpError
import ru.rennono.inucar.feature.tryon.TryOnLook
import ru.rennono.inucar.feature.tryon.TryOnNotices
import ru.rennono.inucar.feature.tryon.TryOnOperationStore
import ru.rennono.inucar.feature.tryon.TryOnProjects
import ru.rennono.inucar.feature.tryon.TryOnRecognitionStatus
import ru.rennono.inucar.feature.tryon.TryOnResultRoute
import ru.rennono.inucar.feature.tryon.TryOnVehicleSource
import ru.rennono.inucar.feature.tryon.filmCatalogSha
import ru.rennono.inucar.feature.tryon.redactRecognitionPhoto
import ru.rennono.inucar.feature.tryon.resolveInitial
import ru.rennono.inucar.feature.tryon.tryOnOperationStore
import ru.rennono.inucar.stubs.StandIn
import ru.rennono.inucar.ui.wiring.AccountWiring

/** The try-on jobs against the stand-in: render and result, recognition, background reconcile, projects. */
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class TryOnJobsTest {
    /**
     * Holds the catalog cache file, the operation store and the project records for the tests that
     * do not use the app's own directories.
     */
    @get:Rule val folder = TemporaryFolder()
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The one selection shared by all tests. Reconcile, paused resolve and projects all store and
     * compare it.
     */
    private val look = TryOnLook(filmId = "stek-dynoshield-black")
    /**
     * Read relative to the directory the tests run in.
     */
    private val photo = File("src/main/assets/tryon/Previews/Photo/demo-car.jpg")

    /**
     * Each call signs up a new random address, so every test has its own account. The API reads
     * the token through a lambda, and the account id is fetched once.
     */
    private fun signedIn(): Pair<TryOnApi, String> {
        val token = TryOnScreens.signIn("tryon-${UUID.randomUUID()}@example.com")
        val api = TryOnApi(accessToken = { token })
        return api to runBlocking { api.accountId() }
    }

    @Test fun renderIsSharedAndRemovedFromHistory() = runBlocking {
        val (api, owner) = signedIn()
        val submitted = api.submit(PendingTryOn(owner, UUID.randomUUID().toString(), look), photo)
        // The first poll is not checked. The next line asserts the second poll reports Ready.
        api.job(owner, submitted.id)
        val ready = api.job(owner, submitted.id)
        assertEquals(JobStatus.Ready, ready.status)
        // The notice's deep link names this render.
        assertEquals(ready.id, TryOnResultRoute.parse("inucar://render/${ready.id}")?.jobId)
        // The after image must exist and differ from the uploaded photo's bytes.
        val after = checkNotNull(api.media(owner, ready.id, ResultMedia.After, null))
        assertFalse(after.contentEquals(photo.readBytes()))
        // No link until one is created; the created link is public.
        val missing = assertThrows(TryOnHttpError::class.java) { runBlocking { api.share(owner, ready.id, "share-1", create = false) } }
        assertEquals(404, missing.status)
        val link = checkNotNull(api.share(owner, ready.id, "share-1", create = true).availableLink)
        assertTrue(api.isValidShareLink(link))
        // A bare client with no token gets 200, which shows the link needs no sign-in.
        OkHttpClient().newCall(Request.Builder().url(link.url).build()).execute().use { assertEquals(200, it.code) }
        assertEquals(listOf(ready.id), api.garage(owner, null).items.map { it.renderJobId })
        api.deleteGarageItem(owner, ready.id)
        assertTrue(api.garage(owner, null).items.isEmpty())
        // Deleting an item that is already gone counts as done.
        api.deleteGarageItem(owner, ready.id)
    }

    @Test fun filmCatalogIsRefreshedFromTheServer() = runBlocking {
        // This test does not sign in, so it starts the server and resets try-on state itself.
        StandIn.start()
        TryOnScreens.fresh()
        // A null token: the catalog is fetched without authorization.
        val api = TryOnApi(accessToken = { null })
        // The refresh caches in a temp file and is seeded with the hash of the catalog bundled in
        // assets.
        val refresh = TryOnCatalogRefresh(folder.newFile(), filmCatalogSha(File("src/main/assets/tryon/Catalogs/films.json").readBytes()))
        // With no cached revision, the refresh downloads the catalog.
        val fresh = refresh.refresh(null, api::filmCatalog)
        assertTrue(fresh.films.isNotEmpty())
        // The next refresh sends the ETag; an unchanged catalog keeps the cached revision.
        assertSame(fresh, refresh.refresh(fresh, api::filmCatalog))
    }

    @Test fun photoRecognisesTheVehicle() = runBlocking {
        val (api, owner) = signedIn()
        // The redacted photo may be null, and `checkNotNull` fails the test if it is.
        val jpeg = checkNotNull(redactRecognitionPhoto(photo.readBytes()))
        val report = api.recognizeVehicle(owner, TryOnVehicleSource.Library, jpeg)
        assertEquals(TryOnRecognitionStatus.NeedsConfirmation, report.status)
        assertEquals("Lada", report.fields.make.value)
    }

    @Test fun pendingRenderIsReconciledAndNoticed() = runBlocking {
        val (api, owner) = signedIn()
        // Granted first, so the completion callback can post its notice.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val store = tryOnOperationStore(app)
        // `confirmedForUpload = true` marks the operation ready to upload, so the reconcile can
        // submit it itself.
        val operation = store.begin(owner, look, photo.readBytes(), confirmedForUpload = true)
        var noticed = 0
        // The reconcile gets lookup by key, poll, completion and submit as function references.
        // The completion counts its calls and posts the ready notice under a check that returns
        // true.
        val reconcile = TryOnBackgroundReconcile(store, api::jobByKey, api::job, { job ->
            noticed++
            TryOnNotices.complete(app, TryOnCompletion(owner, job.id, job.id, TryOnCompletionKind.Ready)) { true }
        }, api::submit)
        // The upload, then one poll per run until the render is ready.
        var runs = 0
        // Runs the reconcile until it stops returning Retry. The fifth Retry fails the `check`, so
        // the render must finish within five runs.
        while (reconcile.run(owner, operation.key) == ReconcileResult.Retry) check(++runs < 5)
        assertEquals(1, noticed)
        // A finished render leaves no operation in the store.
        assertNull(store.load(owner))
        val notices = app.getSystemService(NotificationManager::class.java)!!
        // Exactly one active notice has this owner's "tryon:" tag prefix.
        assertEquals(1, notices.activeNotifications.count { it.tag?.startsWith("tryon:$owner:") == true })
        // The account's removal (the account wiring's purge, as the view model runs it) takes its queued work, notices and files.
        runCatching { WorkManager.initialize(app, Configuration.Builder().build()) }
        AccountWiring.purgeDeletedAccount(app, owner)
        assertEquals(0, notices.activeNotifications.size)
        // The purge removes the owner's try-on directory under filesDir.
        assertFalse(File(app.filesDir, "tryon/$owner").exists())
    }

    @Test fun pausedRenderIsScheduledUnpausedOnResume() {
        val store = TryOnOperationStore(folder.newFolder())
        // `setPaused` returns a nullable operation, and the test needs a paused one to resolve.
        val paused = checkNotNull(store.setPaused(store.begin("acc-1", look, photo.readBytes()), true))
        // Unconfined runs launched work at once on the calling thread, so scheduling is done when
        // `resolveInitial` returns.
        val flow = TryOnFlow(TryOnApi(accessToken = { null }), store, CoroutineScope(Dispatchers.Unconfined))
        var scheduled: PendingTryOn? = null
        resolveInitial(flow, paused, null, { scheduled = it }, resumePaused = true)
        // Comparing with `false` also fails when nothing was scheduled, since `null` is not
        // `false`.
        assertEquals(false, scheduled?.paused)
    }

    @Test fun projectIsSavedResumedAndDeleted() = runBlocking {
        // The project records live in a temp folder, with null as the records' second argument.
        val projects = TryOnProjects(LocalRecords(folder.newFolder(), null))
        val source = photo.readBytes()
        val id = projects.save("Моя Веста", look, "#101010", source)
        // Resuming returns the saved selection and the stored source bytes as a pair.
        val (resumed, bytes) = checkNotNull(projects.resumeDraft(id))
        assertEquals(look, resumed.selection)
        assertArrayEquals(source, bytes)
        projects.delete(resumed)
        // After deletion the same id resumes to nothing.
        assertNull(projects.resumeDraft(id))
    }
}
