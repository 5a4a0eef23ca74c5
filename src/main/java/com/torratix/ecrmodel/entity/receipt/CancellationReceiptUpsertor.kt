/*
 * Fills one receipt upsert with the closing values computed by CancellationReceiptTransaction,
 * then executes it. Receipt metadata, close fields, receipt type, merged fiscal metadata, the
 * fiscalized flag and the payment method type are all set on the same upsertor before the single
 * execute call.
 */
package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.storage.MongoDBUpsertor
import com.torratix.ecrmodel.user.User
import com.torratix.ecrmodel.fiscalization.FiscalizationTestModeWarning
import java.math.BigDecimal
import java.util.Date
import java.util.LinkedHashMap
import org.bson.Document

internal class CancellationReceiptUpsertor(
    private val provider: ReceiptProvider,
    private val user: User,
    private val closedReceiptNumber: String,
    private val nextSequenceNumber: Int,
    private val closeDate: Date,
    private val paidWithCurrencyCode: String,
    private val exchangeRate: BigDecimal?,
    private val totalInChosenCurrency: BigDecimal?,
    private val receiptType: ReceiptEntity.Companion.ReceiptType?,
    private val fiscMeta: Document?,
    private val receiptEntity: ReceiptEntity,
    private val error: Error?,
    private val receipt: ReceiptEntity,
): (MongoDBUpsertor) -> Unit {
    override fun invoke(upsertor: MongoDBUpsertor) {

        provider.setReceiptMeta(upsertor)

        ReceiptAdapter().close(
            upsertor,
            user,
            closedReceiptNumber,
            nextSequenceNumber,
            closeDate,
            provider.model.configService.config.company.printVatId,
            paidWithCurrencyCode,
            exchangeRate,
            totalInChosenCurrency,
        )
        ReceiptAdapter().setReceiptType(upsertor, receiptType)

        // Carry over the stored fiscal properties and add the non-null new ones.
        if (fiscMeta != null) {
            // Stored keys keep their values unless fiscMeta supplies a non-null replacement. For
            // example, stored {a:1, b:2} merged with new {b:3, c:null} becomes {a:1, b:3}.
            val mergedFiscMeta = receiptEntity.fisc_meta?.toMutableMap() ?: LinkedHashMap()
            for ((key, value) in fiscMeta) {
                if (value != null) {
                    mergedFiscMeta[key] = value
                }
            }
            ReceiptAdapter().setFiscMeta(upsertor, mergedFiscMeta)
        }

        // Set the new fields
        val isFiscalized = (error == null || error is FiscalizationTestModeWarning) && fiscMeta?.get("fiscOff") != 1
        // The receipt counts as fiscalized when there is no error, or only a test-mode warning,
        // unless the new metadata sets fiscOff to 1.
        ReceiptAdapter().setFiscalized(upsertor, isFiscalized)

        val ccTypeId = provider.findPaymentMethodId(receipt)
        ReceiptAdapter().setPaymentMethodType(upsertor, ccTypeId)

        // Nothing is written until this call, so every setter above must run before it.
        upsertor.execute()
    }
}
