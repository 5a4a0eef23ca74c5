/*
 * Copies a partner's details onto a receipt inside a transaction. Each value is passed unchanged
 * to UpdatePartnerToReceiptSyncUpsert, and the receipt adapter runs that upsert against the
 * upsertor for receiptId. The provider goes along as well, so that the upsert can read the
 * configured invoice type. No completion callback is registered on the transaction, so this action
 * tells the caller nothing about whether the write succeeded.
 */
package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.partners.ClientType
import com.torratix.ecrmodel.entity.partners.CompanyType
import com.torratix.ecrmodel.storage.MongoDBTransaction

internal class UpdatePartnerToReceiptSyncAction(
    private val receiptId: EntityId,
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
) : (MongoDBTransaction) -> Unit {
    override fun invoke(transaction: MongoDBTransaction) {
        with(ReceiptAdapter()) {
            withUpsertor(
                transaction,
                receiptId,
                UpdatePartnerToReceiptSyncUpsert(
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
                    provider
                )
            )
        }
    }
}
