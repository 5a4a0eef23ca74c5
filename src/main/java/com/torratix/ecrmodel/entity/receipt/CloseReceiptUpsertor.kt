/*
 * Writes a receipt's closing state in one upsert. It sets provider metadata, close fields with the
 * company's print VAT id, the receipt type, merged fiscalization metadata, the fiscalized flag and
 * the payment method id, and then executes.
 */
package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.fiscalization.FiscalizationTestModeWarning
import com.torratix.ecrmodel.storage.MongoDBUpsertor
import com.torratix.ecrmodel.user.User

import java.math.BigDecimal
import java.util.Date

import org.bson.Document

@Suppress("SyntheticAccessor")
internal class CloseReceiptUpsertor(
    private val provider: ReceiptProvider,
    private val user: User,
    private val closedReceiptNumber: String,
    private val nextSequenceNumber: Int,
    private val closeDate: Date,
    private val paidWithCurrencyCode: String?,
    private val exchangeRate: BigDecimal?,
    private val totalInChosenCurrency: BigDecimal?,
    private val receiptType: ReceiptEntity.Companion.ReceiptType?,
    private val fiscMeta: Document?,
    private val receiptEntity: ReceiptEntity,
    private val error: Error?,
    private val receipt: ReceiptEntity
) : (MongoDBUpsertor) -> Unit {
    override fun invoke(upsert: MongoDBUpsertor) {
        // The provider's receipt metadata is written to the same upsert first, before the closing
        // fields.
        provider.setReceiptMeta(upsert)

        val getPrintVatId = provider.model.configService.config.company.printVatId
        ReceiptAdapter().close(
            upsert, user, closedReceiptNumber, nextSequenceNumber,
            closeDate, getPrintVatId, paidWithCurrencyCode, exchangeRate, totalInChosenCurrency
        )

        ReceiptAdapter().setReceiptType(upsert, receiptType)

        // Keys with null values in fiscMeta keep the existing value. For example, existing {a:1,
        // b:2} merged with {b:3, c:null} gives {a:1, b:3}.
        fiscMeta?.let { doc ->
            val origFiscMeta = receiptEntity.fisc_meta?.toMutableMap() ?: mutableMapOf()
            // Merge the non-null fiscalization metadata into the existing data
            for (key in doc.keys) {
                doc[key]?.let { value -> origFiscMeta.put(key, value) }
            }
            ReceiptAdapter().setFiscMeta(upsert, origFiscMeta)
        }
        /*
            Fiscalized when there was no error (or only a test mode warning)
            and fiscalization was not switched off ('fiscOff' == 1)
         */
        ReceiptAdapter().setFiscalized(upsert, (error == null || error is FiscalizationTestModeWarning)
                && (fiscMeta?.get("fiscOff") != 1))
        // The payment method id is looked up from receipt, while the fiscalization metadata is
        // merged from receiptEntity.
        ReceiptAdapter().setPaymentMethodType(upsert, provider.findPaymentMethodId(receipt))
        // Executing last writes every field set above in a single upsert.
        upsert.execute()
    }
}
