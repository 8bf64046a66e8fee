package ru.rennono.inucar.studios

import kotlinx.coroutines.runBlocking
import android.app.Application
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.rennono.inucar.feature.studios.StudioReportReason
import ru.rennono.inucar.feature.studios.StudioSearchRequest
import ru.rennono.inucar.feature.studios.StudioTariff
import ru.rennono.inucar.feature.studios.StudioTrialDraft
import ru.rennono.inucar.feature.studios.StudiosApi
import ru.rennono.inucar.feature.studios.StudiosHttpException
import ru.rennono.inucar.feature.studios.TrialFailure
import ru.rennono.inucar.stubs.StandIn

/** The directory API against the stand-in: city filter, missing studio, studio page, report, membership check, trial lead with and without contact. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StudiosStandInTest {
    @Before fun start() { StandIn.start() }

    private val api by lazy { StudiosApi() }

    @Test
    fun searchKeepsOnlyTheChosenCity() = runBlocking {
        val found = api.search(StudioSearchRequest.fromInput("", " Москва "))
        assertEquals(setOf("l18kc0pjkkfw", "a1b2c3d4e5f6"), found.map { it.publicId }.toSet())
        // An unknown public id yields null, not an exception.
        assertNull(api.studio("000000000000"))
    }

    @Test
    fun trialLeadNeedsAContact() = runBlocking {
        val draft = StudioTrialDraft("Студия", "Казань", "Иван", "+7 912 345-67-89", "owner@mail.example", StudioTariff.Standard, true)
        // A null result from submitTrial means the lead was accepted; each submission carries its
        // own key.
        assertNull(api.submitTrial(draft.payload("")!!, "key-1"))
        // With both the phone and Telegram blank, the lead is refused with ContactRequired.
        val noContact = draft.payload("")!!.copy(phone = "", telegram = "")
        assertEquals(TrialFailure.ContactRequired, api.submitTrial(noContact, "key-2"))
    }

    @Test
    fun pageReportAndMembershipCheck() = runBlocking {
        val page = api.studio("l18kc0pjkkfw")!!
        assertTrue(page.services.isNotEmpty() && page.about.isNotBlank())
        val account = standInAccount()
        // The reason text has spaces around it, and a successful report returns nothing.
        api.report("l18kc0pjkkfw", StudioReportReason.Spam, " реклама ", account.token)
        // An unknown studio is answered with status 404, carried by StudiosHttpException.
        assertEquals(404, assertThrows(StudiosHttpException::class.java) {
            runBlocking { api.report("000000000000", StudioReportReason.Spam, "", account.token) }
        }.status)
        // A brand-new account is not a member of any studio.
        assertFalse(api.isStudioMember(account.token))
    }
}
