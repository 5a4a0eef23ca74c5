package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.partners.ClientType
import com.torratix.ecrmodel.entity.partners.CompanyType

/**
 * Carries the eleven arguments so that provider.applyUpdate can run later on whatever thread
 * executes this Runnable; the three nullable values are passed through unchanged.
 */
class ReceiptProviderRunnable(
    val provider: ReceiptProvider,
    val id: EntityId,
    val otherId: EntityId,
    val first: String,
    val second: String,
    val third: String,
    val fourth: String,
    val fifth: String,
    val sixth: String,
    val seventh: Boolean?,
    val eight: ClientType?,
    val ninth: CompanyType?
) : Runnable {
    override fun run() {
        provider.updatePartnerToReceiptSync(
            id, otherId, first, second, third, fourth, fifth, sixth, seventh, eight, ninth
        )
    }
}
