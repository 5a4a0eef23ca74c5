/*
 * Builds the arguments for a receipt email as a BSON document and, within a storage transaction,
 * hands them with the encoded address to an upsert on the receipt record.
 */
package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.storage.MongoDBTransaction
import org.bson.Document

internal class PublishReceiptEmailTransactionAction (
    private val isCopy: Boolean,
    private val headerText: String?,
    private val footerText: String?,
    private val mainReceipt: String?,
    private val footerReceipt: String?,
    private val logo: String?,
    private val qrCodeLink: String?,
    private val receipt: ReceiptEntity?,
    private val companyName: Any?,
    private val receiptAdapter: ReceiptAdapter,
    private val receiptId: EntityId,
    private val encEmailB64: String
) : (MongoDBTransaction) -> Unit {

    override fun invoke(transaction: MongoDBTransaction) {

        // Null values are appended as-is, so absent fields stay in the document with a null value.
        val emailArgs =
            Document()
                .append("isCopy", isCopy)
                .append("headerText", headerText)
                .append("footerText", footerText)
                .append("mainReceipt", mainReceipt)
                .append("footerReceipt", footerReceipt)
                .append("logoReceiptBase64", logo)
                .append("qrCodeLink", qrCodeLink)
                .append("closedReceiptNumber", receipt?.closedReceiptNumber)
                .append("companyName", companyName)
                .append("receiptNo", receipt?.closedReceiptNumber?.substringBefore("/"))

        // The upsert targets the record named by receiptId, not receipt's own id; the action below
        // fills and executes the upsertor.
        receiptAdapter.withUpsertor(
            transaction,
            receiptId,
            PublishReceiptEmailUpsertAction(
                receiptAdapter,
                encEmailB64,
                emailArgs
            )
        )
    }
}
