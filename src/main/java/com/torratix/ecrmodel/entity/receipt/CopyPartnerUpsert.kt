/*
 * Links the new receipt to the receipt it cancels. When the original has a partner, it also copies
 * the partner fields and croatiaReceiptEntity before executing the upsert.
 */
package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.storage.MongoDBUpsertor

internal class CopyPartnerUpsert internal constructor(val origReceiptId: EntityId, val originalReceipt: ReceiptEntity) : (MongoDBUpsertor) -> Unit {
    override fun invoke(upsertor: MongoDBUpsertor) {
        ReceiptAdapter().setCancelsReceiptId(upsertor, origReceiptId)

        // A null hasPartner counts as false here, so no partner data is copied.
        if (originalReceipt.hasPartner == true)
            originalReceipt.run {
                // Partner fields are written only when partnerId is non-null.
                partnerId?.let {
                    ReceiptAdapter().setPartnerData(upsertor, it, partnerName, partnerAddrress, partnerZipCode,
                        partnerCity, partnerCompanyId, partnerVatId, hasPartner, clientType, companyType, invoiceType)
                }

                croatiaReceiptEntity?.let {
                    ReceiptAdapter().setCroatiaReceiptEntity(upsertor, originalReceipt.croatiaReceiptEntity)
                }
            }
        upsertor.execute()
    }
}
