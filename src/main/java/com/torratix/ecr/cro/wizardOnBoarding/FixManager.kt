/*
 * Runs one-off data repairs on receipts, journal entries, catalog items and fiscalization errors.
 * Each public method starts its own IO coroutine in the given lifecycle scope and returns at once.
 * Repairs find the affected records through the entity adapters. Each change is written inside a
 * sync-service transaction through an adapter upsertor, and only `execute` (or
 * `executeWithoutChangingDate`) persists it. The VAT repair runs private helpers for each receipt:
 * remove a journal, refresh the matching receipt line, subtract its VAT, then recompute the
 * receipt and mark it fixed. Three of the five repairs end by setting a config flag.
 */
package com.torratix.ecr.cro.wizardOnBoarding

import android.util.Log
import androidx.lifecycle.LifecycleCoroutineScope
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.entity.catalogItem.CatalogItemAdapter
import com.torratix.ecrmodel.entity.fiscalizationError.FiscalizationErrorAdapter
import com.torratix.ecrmodel.entity.journalentry.JournalEntryAdapter
import com.torratix.ecrmodel.entity.journalentry.VATJournalEntryEntity
import com.torratix.ecrmodel.entity.receipt.ReceiptAdapter
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity
import com.torratix.ecrmodel.storage.MongoDBManager
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Holds only the model and the scope, with no state of its own. Repairs started back to back run
 * in parallel coroutines and are not ordered against each other.
 */
class FixManager(
    val ecrModel: Model,
    val lifecycleScope: LifecycleCoroutineScope
) {
    fun fixNonVatPayerJournals() {
        Log.d(TAG, "Fix manager journals")
        lifecycleScope.launch(Dispatchers.IO) {
            val nonVatPayerReceipts = getNonVatPayerReceipts()
            Log.d(TAG, "non vat payer receipts before 01.07.2023. " + nonVatPayerReceipts.toList())

            nonVatPayerReceipts.forEach { receipt ->
                val receiptId = receipt._id
                if (receiptId != null) {
                    // Only active journals of the receipt are loaded; the non-VAT entries are then
                    // dropped by the safe cast.
                    val allJournals = JournalEntryAdapter().findActiveByReceiptId(receiptId).toList()
                    val vatJournals =
                        allJournals.mapNotNull { it as? VATJournalEntryEntity }

                    val regularVatJournals =
                        vatJournals.filter { !(it.getVat(ecrModel = ecrModel)?.label?.contains("PNP")?: true) }
                    val pnpVatJournals =
                        vatJournals.filter { it.getVat(ecrModel = ecrModel)?.label?.contains("PNP")?: false}

                    // A receipt with no classified VAT journals is skipped completely, so it is
                    // neither recomputed nor marked fixed.
                    if (regularVatJournals.isNotEmpty() || pnpVatJournals.isNotEmpty()) {
                        regularVatJournals.forEach {
                            val journalId = it._id
                            // The removed check stops a second removal and a second VAT
                            // subtraction for the same journal.
                            if (journalId != null && it.removed != true) {
                                Log.d(TAG, "vat journal to remove " + it.account)
                                // The order per journal is: mark the journal removed, refresh its
                                // receipt line, then add the negated rate to the receipt's VAT.
                                removeJournal(journalId = journalId)
                                updateReceiptLine(
                                    _receiptId = receiptId,
                                    regularVatJournal = it,
                                )
                                revertVatFromReceipt(
                                    _receiptId = receiptId,
                                    regularVatJournal = it
                                )
                            }
                        }
                        if (pnpVatJournals.isNotEmpty()) {
                            pnpVatJournals.forEach {
                                // This condition passes when removed is true or null, so a PNP
                                // journal explicitly marked not removed gets no line update.
                                if (it.removed != false) {
                                    Log.d(TAG, "vat journal to update " + it.account)
                                    updateReceiptLine(
                                        _receiptId = receiptId,
                                        regularVatJournal = it
                                    )
                                }
                            }
                        }
                        // Recompute runs after all journal and line writes for the receipt, and
                        // the fixed flag is written last.
                        ecrModel.receiptProvider.recompute(receiptId = receiptId)
                        markReceiptFixed(receiptId)
                    }
                }
            }
        }
    }

    fun updateExemptTaxKey() {
        Log.d(TAG, "Update tax exempt key")
        lifecycleScope.launch(Dispatchers.IO) {
            val catalogItemRealm = CatalogItemAdapter()
            // The adapter query picks the products; each one then gets its own transaction rather
            // than one batch.
            val products = catalogItemRealm.findTaxExemptProductsToChangeKey()
            Log.d(TAG, "Update tax exempt key products size " + products.count())

            products.forEach { product ->
                Log.d(TAG, "Product to update " + product.name)
                ecrModel.catalogSyncService.withTransaction { transaction ->
                    product._id?.let {
                        CatalogItemAdapter().withUpsertor(transaction, it) { upsertor ->
                            MongoDBManager.awaitNoReaders()
                            // The field is reset from the product's stored old reason value.
                            upsertor.set("exemptFromTaxReason", product.exemptTaxReasonOld)
                            upsertor.execute()
                        }
                    }
                }
            }
            // The callback receives null on success, so only that case is logged; other results
            // pass silently.
            ecrModel.configService.config.device.setValues(mapOf("exemptTaxKeyUpdated" to true)) {
                if (it == null) {
                    Log.d(TAG, "Successfully updated tax exempt key")
                }
            }
        }
    }

    /**
     * Sets the receipt's fixed marker in its own ledger transaction.
     */
    private fun markReceiptFixed(_receiptId: EntityId) {
        ecrModel.ledgerSyncService.withTransaction { transaction ->
            ReceiptAdapter().withUpsertor(transaction, _receiptId) { upsertor ->
                ReceiptAdapter().setReceiptFixed(upsertor, true)
                upsertor.execute()
            }
        }
    }

    /**
     * Adds the negated journal rate, so a rate of 5 takes 5 off the receipt's VAT; a null rate is
     * passed on as null.
     */
    private fun revertVatFromReceipt(
        _receiptId: EntityId,
        regularVatJournal: VATJournalEntryEntity
    ) {
        ecrModel.ledgerSyncService.withTransaction { transaction ->
            ReceiptAdapter().withUpsertor(transaction, _receiptId) { upsertor ->
                ReceiptAdapter().addVat(upsertor, regularVatJournal.rate?.negate())
                upsertor.execute()
            }
        }
    }

    /**
     * Despite the parameter name, this is also called for PNP journals; it returns quietly when no
     * line's journal item shares the journal's receipt line id.
     */
    private fun updateReceiptLine(
        _receiptId: EntityId,
        regularVatJournal: VATJournalEntryEntity,
    ) {
        // The line whose journal item belongs to the same receipt line as the VAT journal
        val receiptLine =
            ecrModel.receiptLineProvider.find(_receiptId).find {
                it.journalEntryItem?.receiptLineId == regularVatJournal.receiptLineId
            } ?: return
        // The update is called with the line as found; only the completion is logged.
        ecrModel.receiptLineProvider.updateLine(receiptLineEntity = receiptLine) {
            Log.d(TAG, "Updated line $receiptLine")
        }
    }

    /**
     * Soft-deletes by setting the removed flag rather than deleting the document.
     */
    private fun removeJournal(journalId: EntityId) {
        ecrModel.ledgerSyncService.withTransaction { transaction ->
            JournalEntryAdapter().withUpsertor(transaction, journalId) { upsertor ->
                JournalEntryAdapter().setRemoved(upsertor, true)
                upsertor.execute()
            }
        }
    }

    /**
     * The query covers the fixed window between the two timestamps below.
     */
    private fun getNonVatPayerReceipts(): List<ReceiptEntity> {
        val from = Date(1682892000000L) // 01 May
        val to = Date(1689372000000L) // 15 July
        return ReceiptAdapter().findAllNonVatPayerReceipts(
            startDate = from,
            endDate = to
        ).toList()
    }

    fun fixNoUserIdReceipts() {
        Log.d(TAG, "Fix receipt missing userId")

        lifecycleScope.launch(Dispatchers.IO) {
            val receiptsWithoutUserId = ReceiptAdapter().findAllClosedReceiptsWithoutUserId()
            receiptsWithoutUserId.forEach {
                val receiptId = it._id
                if (receiptId != null) {
                    // Fiscalized receipts are matched to a user by the cashier TIN in the fiscal
                    // metadata; others by the receipt name. A missing value falls back to an empty
                    // string.
                    val userId = if (it.fiscalized == true) {
                        val tin = it.fisc_meta?.get("cashierTin") as? String ?: ""
                        ecrModel.userService.getUserFromOIB(tin)?._id
                    } else {
                        ecrModel.userService.getUserFromUserName(it.name ?: "")?._id
                    }
                    // Here `it` is the transaction, shadowing the receipt; the user id is written
                    // even when no user was found and it is null.
                    ecrModel.ledgerSyncService.withTransaction {
                        ReceiptAdapter().withUpsertor(it, receiptId) { upsertor ->
                            ReceiptAdapter().setReceiptUserId(upsertor, userId)
                            upsertor.execute()
                        }
                    }
                }
            }
            // The flag is set once the loop finishes, whatever the per-receipt outcome.
            ecrModel.configService.config.receipts.fixNoUserIdReceipts = true
        }
    }

    fun addYearToAllReceipts() {
        Log.d(TAG, "Fix receipt where missing year")

        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // A receipt with a null closedAt throws at the `!!`; the catch below then ends the
                // whole loop and the year flag is not set.
                ReceiptAdapter().findAllReceiptsWithoutYear().forEach { r ->
                    Log.d(TAG, "receipt without year " + r.closedReceiptNumber)
                    r._id?.let { receiptId ->
                        val firstDate = Calendar.getInstance().apply { time = r.closedAt!! }
                        val year = firstDate.get(Calendar.YEAR)
                        ecrModel.syncService.withTransaction {
                            ReceiptAdapter().withUpsertor(it, receiptId) { upsertor ->
                                ReceiptAdapter().setReceiptYear(upsertor, year.toString())
                                // Uses the variant that keeps the receipt's stored change date.
                                upsertor.executeWithoutChangingDate()
                            }
                        }
                    }
                }
                // Reached only when every receipt was updated without an exception.
                ecrModel.configService.config.receipts.setYearAdded()
            } catch (e: Exception) {
                Log.e(TAG, "Error adding year to receipts", e)
            }
        }
    }

    fun removeOldFiscalizationErrors() {
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val adapter = FiscalizationErrorAdapter()
                // Fetches and deletes in batches of 500 until a short batch comes back; with 1200
                // matches the batches are 500, 500, then 200, and the loop stops.
                while (true) {
                    val list = adapter.findMatchingErrorsBatch(50, 500)
                    if (list.isNotEmpty()) adapter.deleteMany(list)
                    if (list.size != 500) break
                }
                Log.d(TAG, "Done deleting old fiscalization errors.")
            } catch (e: Exception) {
                Log.e(TAG, "Error deleting fiscalization errors", e)
            }
        }
    }

    companion object {
        /**
         * Log tag shared by every message in this class.
         */
        const val TAG = "FixManager"
    }
}
