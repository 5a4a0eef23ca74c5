/*
 * Stages the partner fields of an original receipt (name, address, zip code, city, company and VAT
 * ids, partner flag, and client, company and invoice types) onto an upsertor under the given
 * partnerId, then executes them as one write.
 */
package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.storage.MongoDBUpsertor

internal class PartnerDataUpsert(private val partnerId: EntityId,
                        private val originalReceipt: ReceiptEntity): (MongoDBUpsertor)->Unit {
    override fun invoke(upsertor: MongoDBUpsertor) {
        ReceiptAdapter().setPartnerData(upsertor,
                partnerId,
                originalReceipt.partnerName,
                originalReceipt.partnerAddrress,
                originalReceipt.partnerZipCode,
                originalReceipt.partnerCity,
                originalReceipt.partnerCompanyId,
                originalReceipt.partnerVatId,
                originalReceipt.hasPartner,
                originalReceipt.clientType,
                originalReceipt.companyType,
                originalReceipt.invoiceType)
        upsertor.execute()
    }
}
