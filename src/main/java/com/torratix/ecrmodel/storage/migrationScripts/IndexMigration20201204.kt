/*
 * Creates single-field ascending indexes on the journals and receipts collections when run, and
 * drops the same key patterns when reverted. Both methods read the same two lists, so any key
 * added to a list is created and dropped alike. Neither method catches exceptions, so a failing
 * create or drop stops the loop and reaches the caller, leaving the later indexes untouched.
 */
package com.torratix.ecrmodel.storage.migrationScripts

import android.util.Log
import com.torratix.ecrmodel.storage.MongoDBManager
import com.mongodb.client.MongoCollection
import com.mongodb.client.model.DropIndexOptions
import com.mongodb.client.model.IndexOptions
import com.mongodb.client.model.Indexes
import org.bson.Document

class IndexMigration20201204: IndexMigrationScript() {
    private val journalCollection: MongoCollection<Document> = MongoDBManager.db.getCollection("journals")
    private val receiptCollection: MongoCollection<Document> = MongoDBManager.db.getCollection("receipts")

    private val newJournalEntryIndices = listOf(
        Indexes.ascending("receiptId"),
        Indexes.ascending("type"),
        Indexes.ascending("receiptLineId"),
        Indexes.ascending("account"),
        Indexes.ascending("paymentMethodId"),
        Indexes.ascending("closedAt"),
        Indexes.ascending("_m")
    )

    private val newReceiptEntryIndices = listOf(
        Indexes.ascending("closedAt"),
        Indexes.ascending("canceledByReceiptId"),
        Indexes.ascending("cancelsReceiptId"),
        Indexes.ascending("returnsGoodsFromId"),
        Indexes.ascending("createdAt"),
        Indexes.ascending("closed"),
        Indexes.ascending("fiscalized"),
        Indexes.ascending("receiptType")
    )

    override fun run() {
        // unique(false) permits duplicate values, as when many journal entries share one
        // receiptId.
        val ixOptions = IndexOptions().unique(false)
        for (index in newJournalEntryIndices)
            journalCollection.createIndex(index, ixOptions)

        for (index in newReceiptEntryIndices)
            receiptCollection.createIndex(index, ixOptions)
    }

    override fun revert() {
        Log.v("MIGRATIONS", "Revert IndexMigration20201204")
        val dropIndexOptions = DropIndexOptions()
        // Drops match by key pattern rather than by index name, so each call removes the index
        // built on that exact key.
        for (index in newJournalEntryIndices)
            journalCollection.dropIndex(index, dropIndexOptions)

        for (index in newReceiptEntryIndices)
            receiptCollection.dropIndex(index, dropIndexOptions)

        Log.v("MIGRATIONS", "Migration reverted IndexMigration20201204")
    }
}
