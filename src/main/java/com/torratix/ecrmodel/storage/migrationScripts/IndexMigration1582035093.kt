/*
 * Declares compound and single-field ascending indexes for the journals and receipts collections,
 * and on revert drops each of them. The drops run journal first, then receipt, inside one try, so
 * the first failing drop skips all later ones and is only logged.
 */
package com.torratix.ecrmodel.storage.migrationScripts

import android.util.Log
import com.torratix.ecrmodel.storage.MongoDBManager
import com.mongodb.client.MongoCollection
import com.mongodb.client.model.DropIndexOptions
import com.mongodb.client.model.Indexes
import org.bson.Document

class IndexMigration1582035093: IndexMigrationScript() {
    private val journalCollection: MongoCollection<Document> = MongoDBManager.db.getCollection("journals")
    private val receiptCollection: MongoCollection<Document> = MongoDBManager.db.getCollection("receipts")

    /**
     * Field order in a compound key matters: each entry identifies exactly one key pattern, such
     * as type then receiptId then receiptLineId.
     */
    private val newJournalEntryIndices = listOf(
        Indexes.ascending("type", "receiptId", "receiptLineId"),
        Indexes.ascending("type", "receiptId", "receiptLineId", "account"),
        Indexes.ascending("type", "receiptId", "account", "paymentMethodId"),
        Indexes.ascending("receiptLineId"))

    private val newReceiptEntryIndices = listOf(
        Indexes.ascending("closedAt"),
        Indexes.ascending("canceledByReceiptId"),
        Indexes.ascending("cancelsReceiptId"),
        Indexes.ascending("returnsGoodsFromId"))

    override fun run() {
    }

    override fun revert() {
        // A single try covers both loops. If a drop throws, for example because no index with that
        // key exists, the remaining indexes stay in place. The error is logged and not rethrown.
        try {
            val dropIndexOptions = DropIndexOptions()
            for (index in newJournalEntryIndices)
                journalCollection.dropIndex(index, dropIndexOptions)

            for (index in newReceiptEntryIndices)
                receiptCollection.dropIndex(index, dropIndexOptions)

            Log.v("MIGRATIONS", "Migration reverted IndexMigration1582035093")
        } catch (error: Exception) {
            Log.v("MIGRATIONS", "Migration revert failed IndexMigration1582035093 : ${error.message}")
        }
    }
}
