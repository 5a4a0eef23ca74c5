/*
 * Writes the partner fields it was built with onto a receipt's upsertor through the receipt
 * adapter. It adds the invoice type taken from the provider's receipt configuration, and then
 * executes the upsertor.
 */
package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.partners.ClientType
import com.torratix.ecrmodel.entity.partners.CompanyType
import com.torratix.ecrmodel.storage.MongoDBUpsertor

internal class UpdatePartnerToReceiptSyncUpsert(
    private val partnerId: EntityId,
    private val partnerName: String?,
    private val partnerAddress: String?,
    private val partnerZipCode: String?,
    private val partnerCity: String?,
    private val partnerCompanyId: String?,
    private val partnerVatId: String?,
    private val hasPartner: Boolean?,
    private val clientType: ClientType?,
    private val companyType: CompanyType?,
    private val provider: ReceiptProvider
) : (MongoDBUpsertor) -> Unit {
    override fun invoke(upsertor: MongoDBUpsertor) {
        with(ReceiptAdapter()) {
            // The invoice type is read from the provider's current config at the moment this
            // upsert runs, not when the action was created, so a config change made in between is
            // the one that gets saved.
            setPartnerData(
                upsertor,
                partnerId,
                partnerName,
                partnerAddress,
                partnerZipCode,
                partnerCity,
                partnerCompanyId,
                partnerVatId,
                hasPartner,
                clientType,
                companyType,
                invoiceType = provider.model.configService.config.receipts.invoiceType
            )
        }
        ReceiptAdapter()
        upsertor.execute()
    }
}
