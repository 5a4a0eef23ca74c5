/*
 * Fills the new receipt's upsertor with a link to the receipt it cancels and, for partner
 * receipts, copies the original's partner and Croatia data before executing.
 */
package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.storage.MongoDBUpsertor

internal class CancelledReceiptUpsertor(
    private val origReceiptId: EntityId,
    private val originalReceipt: ReceiptEntity
) : (MongoDBUpsertor) -> Unit {
    override fun invoke(upsertor: MongoDBUpsertor) {
        //Link to the cancelled receipt
        ReceiptAdapter().setCancelsReceiptId(upsertor, origReceiptId)

        // hasPartner is nullable, so only an explicit true copies anything; partner fields are
        // written only when partnerId is also non-null.
        if (originalReceipt.hasPartner == true) {
            originalReceipt.partnerId?.let {
                ReceiptAdapter().setPartnerData(
                    upsertor,
                    partnerId = it,
                    partnerName = originalReceipt.partnerName,
                    partnerAddress = originalReceipt.partnerAddrress,
                    partnerZipCode = originalReceipt.partnerZipCode,
                    partnerCity = originalReceipt.partnerCity,
                    partnerCompanyId = originalReceipt.partnerCompanyId,
                    partnerVatId = originalReceipt.partnerVatId,
                    hasPartner = originalReceipt.hasPartner,
                    clientType = originalReceipt.clientType,
                    companyType = originalReceipt.companyType,
                    invoiceType = originalReceipt.invoiceType
                )
            }
            // This is checked independently of partnerId but still inside the hasPartner branch,
            // so a receipt without a partner never gets it copied.
            originalReceipt.croatiaReceiptEntity?.let {
                ReceiptAdapter().setCroatiaReceiptEntity(upsertor, it)
            }
        }

        upsertor.execute()
    }
}
