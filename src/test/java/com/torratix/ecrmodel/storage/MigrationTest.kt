/*
 * Runs model.migrations.migrate() on empty storage, and again on storage whose recorded migration
 * version is already the latest. It checks the indexes on the journals and receipts collections
 * and the version kept in shared preferences. storedVersion reads -1 when no version was ever
 * stored.
 */
package com.torratix.ecrmodel.storage

import android.app.Application
import android.content.Context
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.newTestModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MigrationTest {
    private lateinit var model: Model

    @Before
    fun setUp() {
        model = newTestModel()
    }

    private fun journalIndexNames() =
        MongoDBManager.DB.getCollection("journals").listIndexes().map { it.getString("name") }.toList()

    private fun storedVersion() = model.getSharedPreferences(MigrationScriptsRegistry.SHARED_PREFS_NAME, Context.MODE_PRIVATE)
        .getInt(MigrationScriptsRegistry.SHARED_PREFS_KEY_MIGRATION_VERSION, -1)

    @Test
    fun freshInstallGetsTheLatestIndexesAndRecordsItsVersion() {
        model.migrations.migrate()

        // The index names follow MongoDB's default field_direction form, so receiptId_1 is an
        // ascending index on receiptId.
        assertTrue(journalIndexNames().containsAll(listOf("receiptId_1", "paymentMethodId_1", "closedAt_1")))
        assertTrue(MongoDBManager.DB.getCollection("receipts").listIndexes().map { it.getString("name") }.toList()
            .contains("receiptType_1"))
        assertEquals(20201204, storedVersion())
    }

    @Test
    fun installAlreadyAtTheLatestVersionRunsNothing() {
        // Inserting one document creates the journals collection, so listIndexes has a collection
        // to list; with the version preset, only MongoDB's own _id_ index should remain.
        MongoDBManager.DB.getCollection("journals").insertOne(org.bson.Document("type", "item"))
        model.getSharedPreferences(MigrationScriptsRegistry.SHARED_PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putInt(MigrationScriptsRegistry.SHARED_PREFS_KEY_MIGRATION_VERSION, 20201204).commit()

        model.migrations.migrate()

        // Finding only _id_ shows that no migration step ran.
        assertEquals(listOf("_id_"), journalIndexNames())
        assertEquals(20201204, storedVersion())
    }
}
