/*
 * Checks rules of the papers feature with fixed inputs. The rules covered are policy status by
 * days left, europrotocol eligibility and payout limits, scrubbing of export text, VIN decoding
 * against the bundled reference, and paint code search over the bundled catalogue. Robolectric
 * supplies the context the bundled references are read from.
 */
package ru.rennono.inucar.papers

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import android.app.Application
import ru.rennono.inucar.feature.europrotocol.EuroConditions
import ru.rennono.inucar.feature.europrotocol.EuroEligibility
import ru.rennono.inucar.feature.handbook.HandbookData
import ru.rennono.inucar.feature.handbook.HandbookReferenceStore
import ru.rennono.inucar.feature.handbook.PaintCodeSearch
import ru.rennono.inucar.feature.handbook.VinDecoder
import ru.rennono.inucar.feature.papers.documents.PolicyStatus
import ru.rennono.inucar.feature.papers.documents.entryPolicyWarning
import ru.rennono.inucar.feature.papers.documents.policyStatus
import ru.rennono.inucar.feature.papers.export.ScrubLabels
import ru.rennono.inucar.feature.papers.export.scrubStoryText

/**
 * The platform Application replaces the app's own application class, so only the context is set
 * up.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PapersRulesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun policyStatusFollowsTheEndDate() {
        // Traced boundaries: 31 days left is ACTIVE, 30 is SOON, 0 is TODAY, one day past is
        // YESTERDAY and two days past is EXPIRED. A missing end date gives null.
        val today = LocalDate.of(2026, 12, 16)
        assertEquals(PolicyStatus.ACTIVE, policyStatus(today.plusDays(31), today))
        assertEquals(PolicyStatus.SOON, policyStatus(today.plusDays(30), today))
        assertEquals(PolicyStatus.TODAY, policyStatus(today, today))
        assertEquals(PolicyStatus.YESTERDAY, policyStatus(today.minusDays(1), today))
        assertEquals(PolicyStatus.EXPIRED, policyStatus(today.minusDays(2), today))
        assertNull(policyStatus(null, today))
        // The garage caption warns only when the policy is not simply active.
        assertNull(entryPolicyWarning(today.plusDays(90), today))
        assertEquals(PolicyStatus.SOON, entryPolicyWarning(today.plusDays(3), today))
    }

    @Test
    fun eligibilityVerdict() {
        // Injuries give Emergency. With no injuries and two vehicles the verdict stays Pending.
        // Without two vehicles it is Police.
        assertEquals(EuroEligibility.Emergency, EuroConditions(injuries = true, twoVehicles = true).eligibility)
        assertEquals(EuroEligibility.Pending, EuroConditions(injuries = false, twoVehicles = true).eligibility)
        assertEquals(EuroEligibility.Police, EuroConditions(injuries = false, twoVehicles = false).eligibility)
        // No injuries, two vehicles, the next two answers true and no disagreement give Eligible.
        val ready = EuroConditions(false, true, true, true, disagreement = false)
        assertEquals(EuroEligibility.Eligible, ready.eligibility)
        // Without official photos the limit is 100000 and with them 400000. A disagreement leaves
        // no limit at all (null).
        assertEquals(100000, ready.limit(officialPhotos = false))
        assertEquals(400000, ready.limit(officialPhotos = true))
        assertNull(ready.copy(disagreement = true).limit(officialPhotos = false))
    }

    @Test
    fun exportsScrubPlatesVinsLinksAndDocuments() {
        // The first label replaces the listed identifiers and the second replaces links; both are
        // checked below.
        val labels = ScrubLabels("[скрыто]", "[ссылка скрыта]", "[документ скрыт]")
        // The identifiers passed in are the plate and the VIN that appear in the text.
        val text = scrubStoryText(
            "Машина А123ВС77, VIN WBA3A5C50DF123456, фото https://example.org/x",
            listOf("WBA3A5C50DF123456", "А123ВС77"),
            labels,
        )
        assertFalse(text.contains("WBA3A5C50DF123456"))
        assertFalse(text.contains("А123ВС77"))
        assertFalse(text.contains("https://"))
        assertTrue(text.contains("[скрыто]") && text.contains("[ссылка скрыта]"))
    }

    @Test
    fun vinDecodingReadsTheBundledWmiReference() {
        // A lower-case VIN still decodes, and its manufacturer and country come from the bundled
        // WMI reference.
        val honda = VinDecoder.decode(context, "1hgcm82633a004352")
        assertEquals(VinDecoder.Kind.VIN, honda.kind)
        assertEquals("Honda", honda.manufacturer)
        assertEquals("США", honda.country)
        assertEquals(VinDecoder.CheckDigit.MATCH, honda.checkDigit)
        // Only the ninth character, the check digit, differs from the VIN above, and that turns
        // the result into MISMATCH.
        val broken = VinDecoder.decode(context, "1HGCM82643A004352")
        assertEquals(VinDecoder.CheckDigit.MISMATCH, broken.checkDigit)
        assertFalse(VinDecoder.decode(context, "not a vin").isRecognized)
    }

    @Test
    fun paintLookupFindsCodesOfTheBundledCatalogue() {
        val store = HandbookReferenceStore.shared(context)
        // Catalogue names get a .json suffix as file names. The loader strips the suffix again to
        // read each entry from the shared store.
        val records = HandbookData.paintRecords(HandbookReferenceStore.paintNames.map { "$it.json" }) {
            store.current(it.removeSuffix(".json"))
        }
        val search = PaintCodeSearch(records, preferredMake = "BMW")
        // The code "475" finds exactly one named paint. An empty query lists the preferred make
        // first, and an unknown query finds nothing.
        val found = search.find("475")
        assertEquals(listOf("Black Sapphire"), found.map { it.name })
        assertEquals("BMW", search.find("").first().manufacturer)
        assertTrue(search.find("no such paint").isEmpty())
    }
}
