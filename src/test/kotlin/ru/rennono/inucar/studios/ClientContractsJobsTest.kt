/*
 * Launches MainActivity under Robolectric with TwoPagePdf shadowing PDF rendering and signs in. It
 * then writes one vehicle and one signed contract straight into the model's records, away from the
 * main thread. From there it drives the Garage UI to find, open and delete that contract. The same
 * records object serves both the writes and the final lookup that proves the record is gone. A
 * second test checks the text parser that reads a contract's VIN and total from page text.
 */
package ru.rennono.inucar.studios

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onNodeWithTag
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import ru.rennono.inucar.MainActivity
import ru.rennono.inucar.R
import ru.rennono.inucar.data.ClientDocument
import ru.rennono.inucar.data.ClientOrder
import ru.rennono.inucar.data.ClientSignatureReceipt
import ru.rennono.inucar.data.VehicleInfo
import ru.rennono.inucar.data.blobs.sha256
import ru.rennono.inucar.data.local.ClientContractStore
import ru.rennono.inucar.data.saveVehicle
import ru.rennono.inucar.feature.account.ClientContractFacts
import ru.rennono.inucar.feature.account.clientContractPdfFacts
import ru.rennono.inucar.service.TwoPagePdf
import ru.rennono.inucar.start.AppStart
import ru.rennono.inucar.ui.InUCarViewModel
import ru.rennono.inucar.ui.Screen

/**
 * A contract the client signed (saved as ClientSignatureFlow saves it, through ClientContractStore) from
 * MainActivity: Garage tab -> vehicle page -> papers lists it among the signed orders, opens and deletes it.
 * `StudioLinksWiring.ClientContracts` (the account's own folder of the same records) has no caller.
 */
@RunWith(AndroidJUnit4::class)
@Config(shadows = [TwoPagePdf::class, TwoPagePdf.Page::class])
class ClientContractsJobsTest {
    /**
     * An empty rule: AppStart launches the activity, and the rule only queries and drives its
     * Compose tree.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var app: ActivityController<MainActivity>
    private lateinit var model: InUCarViewModel
    /**
     * Used as the verified document, together with its own sha256, and again as the signed file
     * bytes.
     */
    private val pdf = "%PDF-1.4\n1 0 obj <<>> endobj\n%%EOF".toByteArray()

    @Before fun start() {
        AppStart.bringUp()
        AppStart.freshInstall()
        app = AppStart.launch()
        model = AppStart.model(app)
        // Both conditions are needed because the test later reads records with !! and writes
        // through them.
        AppStart.waitFor(compose) { model.screen.value is Screen.Guest && model.records.value != null }
    }

    @After fun close() = AppStart.close(app)

    /**
     * Counts matching nodes in the merged tree; zero means the text is not shown.
     */
    private fun count(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().size

    private fun tap(text: String, last: Boolean = false) {
        val nodes = compose.onAllNodes(hasText(text))
        // last picks the final match, for a label shown twice, such as the page's delete button
        // and the same label in the confirmation dialog.
        val node = if (last) nodes[nodes.fetchSemanticsNodes().size - 1] else nodes[0]
        AppStart.onScreen(compose, node).performClick()
    }

    /**
     * Waits until at least one node shows the text; the default is 15 seconds, and the contract
     * title waits 30.
     */
    private fun waitText(text: String, seconds: Int = 15) = AppStart.waitFor(compose, seconds) { count(text) > 0 }

    @Test
    fun signedContractIsListedOnThePapersShelfOpenedAndDeleted() {
        AppStart.signIn(compose, model)
        // Non-null is ensured by the wait in start.
        val records = model.records.value!!
        val requestId = UUID.randomUUID().toString()
        // Both records are written here, before any tab is opened, so the Garage reads them on its
        // first load.
        AppStart.offMain(compose) {
            // The vehicle gets the same VIN that is passed in the contract's ClientContractFacts.
            records.saveVehicle(UUID.randomUUID().toString(), VehicleInfo(brand = "Лада", modelName = "Веста", vin = "XTA21790000000001"), VehicleInfo(), true, false, null)
            val snapshot = ClientOrder.Snapshot(
                ClientOrder.Studio("Студия", "", ""), ClientOrder.Order("Н-7", "signed"), ClientOrder.Car("Лада Веста", ""),
                emptyList(), ClientOrder.Money(12_500, 0, 12_500), ClientOrder.Documents(),
            )
            // requestId is the key under which the record is looked up again after deletion.
            ClientContractStore(records).save(
                requestId, snapshot, ClientDocument.verified(pdf, sha256(pdf)),
                ClientSignatureReceipt("2026-12-01T09:00:00.250Z", "Иванов И."), pdf, ClientContractFacts("XTA21790000000001", 12_500),
            )
        }
        compose.onNodeWithTag("personal-tab-Garage").performClick()
        waitText("Лада Веста")
        tap("Лада Веста")
        waitText(AppStart.string(R.string.papers_entry_contents))
        tap(AppStart.string(R.string.papers_entry_contents))
        // The row title joins the snapshot's studio name and order number with a middle dot:
        // studio name, dot, order number.
        waitText("Студия · Н-7", 30)
        tap("Студия · Н-7")
        waitText(AppStart.string(R.string.papers_orders_signed_language))
        // Expects the page indicator with arguments 1 and 2 once the document is open.
        waitText(AppStart.string(R.string.papers_page_count, 1, 2))
        tap(AppStart.string(R.string.docreview_delete))
        waitText(AppStart.string(R.string.papers_orders_remove_confirm_title))
        // The last delete label belongs to the confirmation dialog; the first is the page's own
        // button.
        tap(AppStart.string(R.string.docreview_delete), last = true)
        waitText(AppStart.string(R.string.papers_storage))
        assertEquals(0, count("Студия · Н-7"))
        // Deleting must remove the stored record itself, not only its row: the lookup by requestId
        // returns null.
        assertNull(AppStart.offMain(compose) { records.get("contracts-contracts", requestId) })
    }

    @Test
    fun aContractsTotalAndVinEndWithTheirLine() {
        // The VIN follows "VIN: ", the total follows "Итого" with a space as the thousands
        // separator, so "12 500" must come out as 12500. The quantity line "2 шт." and the date
        // must not be taken for the total.
        val facts = clientContractPdfFacts(listOf("VIN: XTA21790000000001\n2 шт.\nИтого 12 500\n2026-12-01"))
        assertEquals(ClientContractFacts("XTA21790000000001", 12_500), facts)
    }
}
