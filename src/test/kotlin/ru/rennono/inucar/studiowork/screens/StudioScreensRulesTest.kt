package ru.rennono.inucar.studiowork.screens

import androidx.compose.ui.geometry.Offset
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.rennono.inucar.feature.studiowork.SignatureDrawing
import ru.rennono.inucar.feature.studiowork.StudioCar
import ru.rennono.inucar.feature.studiowork.StudioClient
import ru.rennono.inucar.feature.studiowork.digits
import ru.rennono.inucar.feature.studiowork.studioDuplicateClient
import ru.rennono.inucar.feature.studiowork.studioMatchesClient
import ru.rennono.inucar.feature.studiowork.studioWorkNumber
import ru.rennono.inucar.feature.studiowork.studioSignatureCrop

/** Rules of the owner's screens: signatures and their crop, number fields, client search and duplicates. */
class StudioScreensRulesTest {
    @Test
    fun aSignatureNeedsAStrokeAndIsCroppedToItsInk() {
        val pad = SignatureDrawing()
        pad.begin(Offset(.5f, .5f))
        pad.finish()
        // A lone tap leaves a dot, which is no signature.
        assertFalse(pad.valid)
        pad.begin(Offset(.25f, .25f))
        pad.move(Offset(.75f, .75f))
        pad.finish()
        assertTrue(pad.valid)
        // The ink of a 400×160 pad spans 216×96 px with the margin; three times that fits 900 px.
        val crop = studioSignatureCrop(pad.strokes.flatten(), 400f, 160f)
        assertEquals(648 to 288, crop.width to crop.height)
        pad.clear()
        assertFalse(pad.valid)
    }

    @Test
    fun numberFieldsKeepOnlyDigitsUpToTheirLength() {
        assertEquals("123", "12 3a4".digits(3))
        assertEquals("", "—".digits(9))
        assertEquals("123", studioWorkNumber("00 12a3", 1_000))
        assertEquals("1000", studioWorkNumber("5000", 1_000))
    }

    @Test
    fun clientsAreFoundByPhoneAndPlateAndDuplicatesByPhone() {
        val anna = StudioClient("c1", Instant.EPOCH, "Анна", "+7 916 123-45-67")
        val car = StudioCar("k1", "c1", Instant.EPOCH, "Kia", "Rio", plate = "А123ВС77", vin = "", color = "")
        // "8 916 12" and "+7 916…" are one number; two digits are too few to search by.
        assertTrue(studioMatchesClient(anna, listOf(car), "8 916 12"))
        assertFalse(studioMatchesClient(anna, emptyList(), "12"))
        // A plate typed in Latin letters finds the Cyrillic one.
        assertTrue(studioMatchesClient(anna, listOf(car), "a123bc"))
        assertEquals(anna, studioDuplicateClient(listOf(anna), "8 (916) 123-45-67", null))
        assertNull(studioDuplicateClient(listOf(anna), "8 (916) 123-45-67", "C1"))
        assertNull(studioDuplicateClient(listOf(anna), "", null))
    }
}
