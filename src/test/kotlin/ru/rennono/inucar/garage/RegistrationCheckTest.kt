/*
 * Checks two pure rules of the registration check page by example. verifiedRegistrationResult
 * returns the kept answer text, or null when the field's VIN differs or any block is about another
 * VIN. registrationExternalAddress lets an address leave the app only as a bare origin, with a
 * gesture, not a redirect, and with no VIN or credentials in it.
 */
package ru.rennono.inucar.garage

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import ru.rennono.inucar.feature.dossier.registrationExternalAddress
import ru.rennono.inucar.feature.dossier.verifiedRegistrationResult

/** The registration check page: which answer blocks are kept, and which links may leave the app. */
class RegistrationCheckTest {
    private val vin = "XTA21099043412345"
    /**
     * A registration-periods block made of a header line, the VIN line and one date range, joined
     * by newlines.
     */
    private val periods = "Сведения о периодах регистрации\nVIN $vin\n01.02.2015 — 03.04.2019"

    @Test
    fun onlyAnswersForTheVinOfTheFieldAreKept() {
        val captcha = "Сведения о периодах регистрации $vin: введите код с картинки"
        // Surrounding spaces in the field still match. The captcha prompt is not kept even though
        // it names the VIN, so only the periods block comes back.
        assertEquals(periods, verifiedRegistrationResult(vin, " $vin ", listOf(periods, captcha)))
        // A field VIN that differs only in its last sign gives null.
        assertNull(verifiedRegistrationResult(vin, "XTA21099043412346", listOf(periods)))
        // One block about another vehicle makes the whole page untrustworthy.
        assertNull(verifiedRegistrationResult(vin, vin, listOf(periods, periods.replace(vin, "XTA21099043412346"))))
        // A "not found" answer for the right VIN is still a kept result.
        assertEquals(
            "Информация о ДТП $vin: сведения не найдены",
            verifiedRegistrationResult(vin, vin, listOf("Информация о ДТП $vin: сведения не найдены")),
        )
    }

    @Test
    fun aLinkLeavesTheAppOnlyAsATappedOriginWithoutTheVin() {
        // The last two arguments are hasGesture and isRedirect, and the third flag stays true in
        // every case here. Only the bare origin with a trailing slash passes.
        assertEquals("https://example.org/", registrationExternalAddress("https://example.org/", vin, true, true, false))
        // Any path beyond the origin is refused.
        assertNull(registrationExternalAddress("https://example.org/path", vin, true, true, false))
        assertNull(registrationExternalAddress("https://example.org/", vin, true, hasGesture = false, isRedirect = false))
        // The VIN anywhere in the address, even inside the host, refuses it.
        assertNull(registrationExternalAddress("https://$vin.example.org/", vin, true, true, false))
        // User info in the URL is refused too.
        assertNull(registrationExternalAddress("https://user:pw@example.org/", vin, true, true, false))
    }
}
