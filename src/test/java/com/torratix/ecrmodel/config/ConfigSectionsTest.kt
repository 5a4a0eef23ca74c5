/*
 * Checks the configuration service against config items written through storageService.replayData,
 * the way inbound sync stores them. One test reads establishment values back through the config
 * object. Another submits establishment values before any PKI identity exists, and the last pages
 * through table locations. Each test gets a fresh Model from newTestModel, so no items carry over
 * between tests.
 */
package com.torratix.ecrmodel.config

import android.app.Application
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.user.ConfigSectionError
import com.torratix.ecrmodel.config.sections.EstablishmentConfigSection
import com.torratix.ecrmodel.config.sections.TableLocationConfigSection
import com.torratix.ecrmodel.newTestModel
import org.bson.Document
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ConfigSectionsTest {
    private lateinit var model: Model

    @Before
    fun setUp() {
        model = newTestModel()
    }

    /** Stores a config item the way the inbound config sync replays it. */
    private fun sync(id: String, section: String, key: String, value: Any) = assertTrue(
        model.storageService.replayData(ConfigItemAdapter.COLLECTION, id,
            Document("section", section).append("key", key).append("value", value)))

    @Test
    fun syncedEstablishmentValuesAreReadBackMostSpecificFirst() {
        // The section object is fetched once, before any item is stored, and every later assertion
        // reads through that same instance, so the test expects it to reflect items replayed after
        // it was obtained.
        val establishment = model.configService.config.establishment
        assertNull(establishment.name)

        sync("name", EstablishmentConfigSection.SECTION_ID, "name", "Default shop")
        sync("city", EstablishmentConfigSection.SECTION_ID, "city", "Split")
        assertEquals("Default shop", establishment.name)

        // This item has the same section and key as the first "name" item but a different id. The
        // test expects its value to replace the earlier name, while city, stored only once, keeps
        // its value.
        sync("establishmentname20default", EstablishmentConfigSection.SECTION_ID, "name", "Shop on the quay")
        assertEquals("Shop on the quay", establishment.name)
        assertEquals("Split", establishment.city)
    }

    @Test
    fun submittingBeforeThePkiIdentityExistsReportsAnError() {
        var error: Any? = null
        // newTestModel runs no PKI enrolment, so no identity exists here. The error is checked
        // without idling the looper, so the callback is expected to run before submitValues
        // returns.
        model.configService.submitValues(EstablishmentConfigSection.SECTION_ID, mapOf("name" to "X")) { error = it }
        assertTrue(error is ConfigSectionError)
    }

    @Test
    fun aPageOfTableLocationsHoldsAtMostItsLimit() {
        // Each location is two items whose keys take the form name:field, with the index taken
        // from the list position: terasa 0, sala 1, bar 2.
        listOf("terasa", "sala", "bar").forEachIndexed { i, name ->
            sync("$name:name", TableLocationConfigSection.SECTION_ID, "$name:tableLocationName", name)
            sync("$name:index", TableLocationConfigSection.SECTION_ID, "$name:tableLocationIndex", i)
        }
        val locations = model.configService.config.tableLocation
        // The first argument acts as an offset and the second as the page size. Offset 0 with size
        // 2 gives the first two by index, and offset 2 with size 2 gives only the one that
        // remains.
        assertEquals(listOf("terasa", "sala"), locations.findLocations(0, 2).map { it.name })
        assertEquals(listOf("bar"), locations.findLocations(2, 2).map { it.name })
    }
}
