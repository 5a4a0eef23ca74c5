/*
 * Stages a VAT journal entry for one receipt line and writes it with the upsertor's execute. The
 * rate comes from the second part of vatPair, and the tax base is rebuilt from the taxBase
 * argument plus both gross discounts. The account is derived from the separate vat argument.
 */
package com.torratix.ecrmodel.entity.receiptline

import android.util.Log
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.config.entities.VAT
import com.torratix.ecrmodel.entity.journalentry.JournalEntryType
import com.torratix.ecrmodel.entity.journalentry.VATJournalEntryAdapter
import com.torratix.ecrmodel.entity.journalentry.VATJournalEntryEntity
import com.torratix.ecrmodel.storage.MongoDBUpsertor
import java.math.BigDecimal

internal class VatLineUpsert(
    private val vatAdapter: VATJournalEntryAdapter,
    private val vatPair: Pair<VAT, BigDecimal>,
    private val taxBase: BigDecimal,
    private val newGrossPercentDiscount: BigDecimal,
    private val newGrossAmountDiscount: BigDecimal,
    private val taxExemptReason: String?,
    private val itemJEEId: EntityId,
    private val receiptId: EntityId,
    private val baseCurrency: String?,
    private val receiptLineEntity: ReceiptLineEntity,
    private val vat: VAT
) : (MongoDBUpsertor) -> Unit {
    override fun invoke(upsertor: MongoDBUpsertor) {
        vatAdapter.setType(upsertor, JournalEntryType.VAT.value)
        vatAdapter.setRate(upsertor, vatPair.second)
        // The stored base is the sum of the three values, for example taxBase 80 plus a percent
        // discount of 15 plus an amount discount of 5 gives 100.
        vatAdapter.setTaxBase(upsertor, taxBase.add(newGrossPercentDiscount)?.add(newGrossAmountDiscount) ?: BigDecimal(0))
        vatAdapter.setQuantity(upsertor, 1.toBigDecimal())
        vatAdapter.setTaxExemptReason(upsertor, taxExemptReason)
        vatAdapter.setMaster(upsertor, itemJEEId)
        vatAdapter.setReceiptId(upsertor, receiptId)
        vatAdapter.setBaseCurrency(upsertor, baseCurrency)
        (receiptLineEntity._id ?: receiptLineEntity.journalEntryItem?.receiptLineId)?.let {
            vatAdapter.setReceiptLineId(upsertor, it)
        }
        // The account is derived from the VAT id, and a VAT without an id leaves the account
        // unset.
        vat.id?.let { vatAdapter.setAccount(upsertor, VATJournalEntryEntity.getAccountFromVatId(it)) }
        upsertor.execute()
        Log.d("ReceiptLineProvider", "VAT IS ADDED TO RECEIPT")
    }
}
