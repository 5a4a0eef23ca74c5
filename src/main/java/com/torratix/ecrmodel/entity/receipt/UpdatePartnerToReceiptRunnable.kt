/*
 * Wraps a call to updatePartnerToReceiptSync so it can be handed to an executor or handler as a
 * Runnable.
 */
package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.partners.ClientType
import com.torratix.ecrmodel.entity.partners.CompanyType

/**
 * Carries the eleven arguments so that provider.updatePartnerToReceiptSync can run later on whatever thread
 * executes this Runnable; the three nullable values are passed through unchanged.
 */
class UpdatePartnerToReceiptRunnable(
    val provider: ReceiptProvider,
    val receiptId: EntityId,
    val partnerId: EntityId,
    val partnerName: String,
    val partnerAddress: String,
    val partnerZipCode: String,
    val partnerCity: String,
    val partnerCompanyId: String,
    val partnerVatId: String,
    val hasPartner: Boolean?,
    val clientType: ClientType?,
    val companyType: CompanyType?
) : Runnable {
    /**
     * Each run repeats the same synchronous update with the stored values.
     */
    override fun run() {
        provider.updatePartnerToReceiptSync(
            receiptId, partnerId, partnerName, partnerAddress, partnerZipCode, partnerCity, partnerCompanyId, partnerVatId, hasPartner, clientType, companyType
        )
    }
}
