/*
 * Checks three pure editor rules by example: what counts as a full VIN, how an owner's plate is
 * formatted, and which inputs are enough to save a vehicle.
 */
package ru.rennono.inucar.garage

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.rennono.inucar.feature.garage.canSaveVehicle
import ru.rennono.inucar.feature.garage.formattedOwnerPlate
import ru.rennono.inucar.feature.garage.isFullVin

/** The editor's VIN and plate rules and when a vehicle can be saved. */
class VehicleRulesTest {
    @Test
    fun fullVinIsSeventeenSignsWithoutIOQ() {
        assertTrue(isFullVin("XTA21099043412345"))
        // Only 16 signs, so it is too short.
        assertFalse(isFullVin("XTA2109904341234"))
        // It has 17 signs but ends in the letter O, which a VIN may not contain.
        assertFalse(isFullVin("XTA2109904341234O"))
        // Lower case is rejected, not upper-cased.
        assertFalse(isFullVin("xta21099043412345"))
    }

    @Test
    fun plateIsUpperCasedAndSplitBeforeTheRegion() {
        // Spaces are dropped and the text upper-cased; the trailing two or three region digits are
        // then split off by one space.
        assertEquals("A123BC 77", formattedOwnerPlate("a123 bc77"))
        assertEquals("A123BC 777", formattedOwnerPlate("A123BC777"))
        // Short text like this comes back upper-cased and without spaces, but not split.
        assertEquals("AB12", formattedOwnerPlate("ab 12"))
    }

    @Test
    fun aVehicleNeedsANumberAPhotoOrBothMakeAndModel() {
        // A make alone is not enough: make and model are needed together.
        assertFalse(canSaveVehicle("", "", "", hasPhoto = false, identity = "Lada" to ""))
        // A first field holding only spaces counts as empty.
        assertFalse(canSaveVehicle(" ", "", "", hasPhoto = false, identity = null))
        // A plate in the second field is enough by itself.
        assertTrue(canSaveVehicle("", "A123BC77", "", hasPhoto = false, identity = null))
        assertTrue(canSaveVehicle("", "", "", hasPhoto = true, identity = null))
        assertTrue(canSaveVehicle("", "", "", hasPhoto = false, identity = "Lada" to "Vesta"))
    }
}
