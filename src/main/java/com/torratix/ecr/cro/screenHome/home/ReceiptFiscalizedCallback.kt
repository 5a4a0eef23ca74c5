/*
 * Handles the reply to one receipt's fiscalization: on success it marks the receipt fiscalized and
 * increments a by-reference counter that callers use to tally successes.
 */
package com.torratix.ecr.cro.screenHome.home

import com.torratix.ecrmodel.entity.receipt.ReceiptEntity
import kotlin.jvm.internal.Ref
import org.bson.Document

internal class ReceiptFiscalizedCallback(
    private val unfiscalizedReceipt: ReceiptEntity,
    private val fiscalizedReceiptsCount: Ref.IntRef,
    private val homeFragment: HomeFragmentCro
) : (Document?, java.lang.Error?) -> Unit {

    override fun invoke(response: Document?, error: java.lang.Error?) {
        // A non-null error leaves the receipt and the count unchanged.
        if (error == null) {
            unfiscalizedReceipt._id?.let { homeFragment.ecrModel.receiptProvider.setFiscalized(it, true) }
            fiscalizedReceiptsCount.element++
        }
    }
}
