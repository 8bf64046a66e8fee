package ru.rennono.inucar.papers

import ru.rennono.inucar.service.PlainPdfDocument
import ru.rennono.inucar.service.TwoPagePdf
import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ru.rennono.inucar.MainActivity
import ru.rennono.inucar.R
import ru.rennono.inucar.start.AppStart
import ru.rennono.inucar.ui.InUCarViewModel
import ru.rennono.inucar.ui.Screen

/** The notice on the official form from the garage entry: the PDF made, previewed, shared, saved as a file and into the accident archive. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [PlainPdfDocument::class, TwoPagePdf::class, TwoPagePdf.Page::class])
class EuroNoticeJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var app: ActivityController<MainActivity>
    private lateinit var model: InUCarViewModel
    private val steps = EuroSteps(compose) { model }

    @Before fun start() {
        AppStart.bringUp()
        AppStart.freshInstall()
        freshFileProviders()
        app = AppStart.launch()
        model = AppStart.model(app)
        AppStart.waitFor(compose) { model.screen.value is Screen.Guest && model.records.value != null }
    }

    @After fun close() = AppStart.close(app)

    @Test
    fun noticeIsMadePreviewedSharedSavedAndArchived() = with(steps) {
        openWizard(); answerEligible(); toDriverA()
        tap(R.string.europrotocol_import_details)
        tap(R.string.europrotocol_import_use_documents)
        AppStart.waitFor(compose) { count("XTA21790000000001") > 0 }
        fillDriver("Иванов Иван")
        tap(R.string.europrotocol_complete_b)
        fillDriver("Петров Пётр")
        tap(R.string.europrotocol_draw)
        sketch()
        tap(R.string.europrotocol_photos_next)
        tap(R.string.europrotocol_review_next)
        tap(R.string.europrotocol_pdf)
        waitText(R.string.europrotocol_share_pdf)

        // The preview: the pages of the form, and their text with the place of the accident.
        tap(R.string.europrotocol_preview)
        waitText(AppStart.string(R.string.europrotocol_pdf_page, 1, 2))
        tap(R.string.europrotocol_scan_title)
        AppStart.waitFor(compose) { compose.onAllNodes(hasText("Москва, Ленинский проспект, 10", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        tap(R.string.europrotocol_close)

        // Shared as a PDF file through the app's own provider.
        tap(R.string.europrotocol_share_pdf)
        AppStart.waitFor(compose) { shadowOf(app.get()).peekNextStartedActivity() != null }
        val send = checkNotNull(shadowOf(app.get()).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java))
        assertEquals(Intent.ACTION_SEND to "application/pdf", send.action to send.type)
        val shared = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertTrue(app.get().contentResolver.openInputStream(shared)!!.use { String(it.readNBytes(5)) } == "%PDF-")

        // Saved as a file where the person picks in the system's document picker.
        tap(R.string.europrotocol_save_file)
        // The share's chooser may still stand first among the started activities.
        var picked: ShadowActivity.IntentForResult? = null
        AppStart.waitFor(compose) { picked = generateSequence { shadowOf(app.get()).nextStartedActivityForResult }.firstOrNull { it.intent.action == Intent.ACTION_CREATE_DOCUMENT }; picked != null }
        val pick = picked!!
        val target = Uri.parse("content://documents.example/notice.pdf")
        val written = ByteArrayOutputStream()
        shadowOf(app.get().contentResolver).registerOutputStream(target, written)
        shadowOf(app.get()).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(target))
        AppStart.waitFor(compose) { written.size() > 0 }
        assertEquals("%PDF-", String(written.toByteArray().copyOf(5)))

        // Saved to the car's documents: the accident archive holds the notice.
        tap(R.string.europrotocol_save_documents)
        waitText(R.string.europrotocol_archive_saved)
        val archive = File(app.get().noBackupFilesDir, "papers_private/accidents")
        assertEquals(1, archive.walk().count { it.isFile })
    }
}
