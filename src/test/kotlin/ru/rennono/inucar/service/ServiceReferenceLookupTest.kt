/*
 * Loads the schedules and supplies tables from the asset files and looks them up through
 * ServiceReferenceIndex. Schedules are found by make (including an alias) and model, and supplies
 * are narrowed further by year and engine size.
 */
package ru.rennono.inucar.service

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.rennono.inucar.feature.service.ServiceReferenceIndex
import ru.rennono.inucar.feature.service.SupplyPartKind

/** Schedules and consumables found by make and model in the bundled reference. */
class ServiceReferenceLookupTest {
    /**
     * This path is relative to the working directory, so the tests must run from the module root.
     * Both streams stay open only while read runs.
     */
    private val index = File("src/main/assets").let { assets ->
        File(assets, ServiceReferenceIndex.SCHEDULES).inputStream().use { schedules ->
            File(assets, ServiceReferenceIndex.SUPPLIES).inputStream().use { supplies -> ServiceReferenceIndex.read(schedules, supplies) }
        }
    }

    @Test
    fun scheduleByMakeAliasAndModel() {
        // The make is written as an alias and the model in lower case, yet the lookup returns the
        // schedule stored as Vesta.
        val schedule = index.findSchedule("ВАЗ", "vesta")
        assertEquals("Vesta", schedule?.model)
        assertEquals(15_000, schedule?.intervalKm)
        assertTrue(index.makes.containsAll(listOf("LADA", "Kia", "Toyota")))
        // A known make with a model that has no schedule gives null, not a fallback entry.
        assertNull(index.findSchedule("Kia", "Sportage"))
    }

    @Test
    fun suppliesNarrowByYearAndEngine() {
        val rio = index.findSupplies("Kia", "Rio", year = 2019, engineLiters = 1.6)
        // The single() call fails unless year and engine narrow the list to exactly one entry.
        assertEquals("2630035505", rio.single().parts.first { it.kind == SupplyPartKind.OilFilter }.code)
        // Outside the covered years the list is empty, not null.
        assertTrue(index.findSupplies("Kia", "Rio", year = 2012).isEmpty())
    }
}
