/*
 * Stores an order through ReceiptAdapter and copies the partner fields of a proforma invoice onto
 * it. Both writes go through the same MongoDBUpsertor, which runs once at the end after waiting
 * for MongoDB readers to finish.
 */
package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.storage.MongoDBManager
import com.torratix.ecrmodel.storage.MongoDBUpsertor

internal class ReceiptProviderCreateOrderFromProforma(
        private val order: ReceiptEntity,
        private val proformaInvoice: ReceiptEntity
) : (MongoDBUpsertor) -> Unit {

    override fun invoke(upsertor: MongoDBUpsertor) {
        // Await all read operations to finish before changing the data in the model
        MongoDBManager.awaitNoReaders()

        ReceiptAdapter().save(upsertor, order)
        // The partner data comes from the proforma, not from the order.
        ReceiptAdapter().setPartnerData(
            upsertor,
            proformaInvoice.partnerId ?: EntityId(),
            proformaInvoice.partnerName,
            proformaInvoice.partnerAddrress,
            proformaInvoice.partnerZipCode,
            proformaInvoice.partnerCity,
            proformaInvoice.partnerCompanyId,
            proformaInvoice.partnerVatId,
            proformaInvoice.hasPartner,
            proformaInvoice.clientType,
            proformaInvoice.companyType,
            proformaInvoice.invoiceType
        )
        // A single execute commits both the save and the partner data.
        upsertor.execute()
    }

}
