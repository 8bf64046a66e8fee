package ru.rennono.inucar.studiowork.screens

import androidx.compose.ui.geometry.Offset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.rennono.inucar.feature.studiowork.SignatureDrawing
import ru.rennono.inucar.feature.studiowork.digits
import ru.rennono.inucar.feature.studiowork.studioSignatureCrop

/** Rules of the owner's screens: what counts as a signature, its crop, and the digit-only fields. */
class StudioScreensRulesTest {
    @Test
    fun aSignatureNeedsAStrokeAndIsCroppedToItsInk() {
        val pad = SignatureDrawing()
        pad.begin(Offset(.5f, .5f))
        pad.finish()
        // A lone tap leaves a dot, which is no signature.
        assertFalse(pad.valid)
        pad.begin(Offset(.1f, .2f))
        pad.move(Offset(.6f, .8f))
        pad.finish()
        assertTrue(pad.valid)
        // The ink of a 400×160 pad spans 216×112 px with the margin; three times that fits 900 px.
        val crop = studioSignatureCrop(pad.strokes.flatten(), 400f, 160f)
        assertEquals(648 to 336, crop.width to crop.height)
        pad.clear()
        assertFalse(pad.valid)
    }

    @Test
    fun numberFieldsKeepOnlyDigitsUpToTheirLength() {
        assertEquals("123", "12 3a4".digits(3))
        assertEquals("", "—".digits(9))
    }
}
